/*
 * Immutable snapshot of listener counts, bitrate and song title, plus one shared instance holding
 * zeros and an empty title.
 */
package com.elrivia.remix.populer;

/**
 * A live stream's status as its Shoutcast server reports it. status is non-zero while the
 * station is on air.
 */
public class ShoutcastInfo {

	/**
	 * Built once, so empty() always returns the same object and a reference comparison works.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as empty, so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one "no details" instance; callers compare with it by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
