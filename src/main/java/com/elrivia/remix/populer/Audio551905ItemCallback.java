/*
 * Holds the item it was made for, so onResult always shows that item. An error shows nothing to
 * the user.
 */
package com.elrivia.remix.populer;

/**
 * Receives the Shoutcast info fetch for one item and hands results to the activity.
 */
final class Audio551905ItemCallback implements ItemListener.ItemCallback {

	final Audio551905 outer;
	final AudioItem item;
	
	Audio551905ItemCallback(Audio551905 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int status) {
		// Only the failed and bad fetch results keep the stream's URL
		if (status != -3 && status != -1) {
			return;
		}
		// Each qualifying error overwrites lastBadHtml, so only the latest URL is kept.
		outer.lastBadHtml = url;
	}
}
