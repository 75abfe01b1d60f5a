/*
 * Single-method interface that delivers one TrackInfo result to its caller.
 */
package com.elrivia.remix.populer;

/**
 * Gets a track's tags on the main thread, or null when they can't be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
