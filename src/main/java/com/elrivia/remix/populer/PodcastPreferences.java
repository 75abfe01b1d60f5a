/*
 * Answers preference queries with fixed values; the context argument is never read.
 */
package com.elrivia.remix.populer;

import android.content.Context;

public final class PodcastPreferences {

	/** The player type in use; streaming is the only one the app has. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
