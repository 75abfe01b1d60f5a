/*
 * Has a single value, STREAM.
 */
package com.elrivia.remix.populer;

/**
 * How the player gets a track: the app streams it.
 */
public enum PlayerType {
	STREAM
}
