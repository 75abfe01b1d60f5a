/*
 * Mutable holder of three tag strings that callers fill field by field.
 */
package com.elrivia.remix.populer;

/**
 * A track's tags; a field is null when the track has no such tag.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
