/*
 * Swaps Audio551927's loading dialog 3 for info dialog 2 without any fetched tags; it touches
 * dialogs, so it must run on the UI thread.
 */
package com.elrivia.remix.populer;

/**
 * Fallback used when no track info is available; it fills only the item's title and description.
 */
final class Audio551927ShowInfoRunnable implements Runnable
{
	final Audio551927 audio;
	final AudioItem item;

	Audio551927ShowInfoRunnable(Audio551927 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, while
		// Audio551927TrackInfoCallback calls it after refreshTrackInfoViews.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
