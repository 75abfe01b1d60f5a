/*
 * Turns the tag read for one Audio551927 item into the info dialog: loading dialog 3 is closed,
 * the fields are reset and filled, and dialog 2 is opened. It must run on the UI thread.
 */
package com.elrivia.remix.populer;

/**
 * Shows track info for one item; a null result still shows the item's title and description.
 */
final class Audio551927TrackInfoCallback implements TrackInfoCallback
{
	final Audio551927 audio;
	final AudioItem item;

	Audio551927TrackInfoCallback(Audio551927 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// Only artist, album and year come from trackInfo; a null result gives blanks, never
		// nulls.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		// Set after the string is built and before the dialog is shown, so dialog 2 is built from
		// filled fields.
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
