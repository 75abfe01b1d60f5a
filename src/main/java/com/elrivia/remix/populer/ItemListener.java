/*
 * Declares the callback through which station status lookups report back.
 */
package com.elrivia.remix.populer;

public interface ItemListener {

	/**
	 * Gets a station's status on the main thread. A failed lookup first calls onError with the
	 * stream's URL and -1 (the status page can't be had) or -3 (it can't be read), then
	 * onResult(null).
	 */
	interface ItemCallback {
		void onResult(ShoutcastInfo info);

		void onError(String text, int code);
	}
}
