/*
 * Runs read on an AsyncTask worker thread for one URI string and delivers the TrackInfo, or null,
 * to the callback on the main thread. read is static so other code can call it with an asset
 * descriptor.
 */
package com.elrivia.remix.populer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track at a URI.
 */
public class InfoFetchTask extends BackgroundTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public InfoFetchTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		return read(uris[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	/** The tags of a URI (a String) or an asset (an AssetFileDescriptor), or null if unreadable. */
	static TrackInfo read(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor asset = (AssetFileDescriptor) source;
				retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			} else {
				// The map is empty, so no extra request headers are sent.
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			TrackInfo info = new TrackInfo();
			// extractMetadata returns null for a missing tag, so any of these fields may be null.
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (RuntimeException e) {
			// A source the retriever can't open throws here, which yields null instead of partial
			// info.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing left to free
			}
		}
	}
}
