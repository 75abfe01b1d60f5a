package com.elrivia.remix.populer;

/**
 * Shows track info for one item; a null result still shows the item's title and description.
 */
final class Audio551927$17 implements TrackInfoCallback
{
	final Audio551927 audio;
	final AudioItem item;

	Audio551927$17(Audio551927 paramAudio551927, AudioItem paramAudioItem)
	{
		this.audio = paramAudio551927;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.removeTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null)
		{
			this.audio.trackInfoArtist = paramTrackInfo.artist;
			this.audio.trackInfoAlbum = paramTrackInfo.album;
			this.audio.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.buildTrackInfoString();
		// Set after the string is built and before the dialog is shown, so dialog 2 is built from
		// filled fields.
		this.audio.showingTrackInfo = true;
		this.audio.invalidateTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
