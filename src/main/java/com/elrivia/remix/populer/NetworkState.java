/*
 * Static checks that use a stored application context: cache use depends on StorageUtils,
 * downloads on ConnectivityManager's active network.
 */
package com.elrivia.remix.populer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What storage and network allow the audio cache. AndromoActivity hands it the app's context.
 */
public final class NetworkState {

	private static Context context;

	static void init(Context c) {
		// The application context is kept rather than the caller's, so the static field holds no
		// screen.
		context = c.getApplicationContext();
	}

	/** Cached files can be used: the storage that holds them is there. */
	public static boolean canUseCache() {
		return StorageUtils.isAvailable();
	}

	/** Downloads may be queued again: a network is connected. */
	public static boolean canDownload() {
		// Before init the context is null and downloads read as not allowed.
		ConnectivityManager cm = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
