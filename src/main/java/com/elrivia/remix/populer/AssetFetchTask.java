/*
 * Runs the tag read off the main thread through BackgroundTask and hands the result to the
 * callback when the task completes.
 */
package com.elrivia.remix.populer;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a track shipped in the app's assets.
 */
public class AssetFetchTask extends BackgroundTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetFetchTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		// Only the first descriptor is used, and the task closes it after reading, so the caller
		// must not reuse it.
		TrackInfo info = InfoFetchTask.read(assets[0]);
		try {
			assets[0].close();
		} catch (IOException e) {
			// Already closed
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
