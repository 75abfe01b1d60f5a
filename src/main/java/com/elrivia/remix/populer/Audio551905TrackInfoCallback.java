/*
 * Bound to one item: title and description always come from that item, and only artist, album and
 * year come from the fetched TrackInfo. It removes and shows dialogs, so it must run on the UI
 * thread.
 */
package com.elrivia.remix.populer;

/**
 * Fills the track-info fields from fetched info, then swaps dialog 3 for dialog 2.
 */
final class Audio551905TrackInfoCallback implements TrackInfoCallback {

	final Audio551905 outer;
	final AudioItem item;

	Audio551905TrackInfoCallback(Audio551905 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The loading dialog is closed first, so it is never left behind the info dialog.
		outer.removeDialog(Audio551905.DIALOG_LOADING_TRACK_INFO_ID);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
    	// A null result still shows the dialog, with artist, album and year blank.
    	if (trackInfo != null) {
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
    	} else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	// The Shoutcast field is always blank on this path.
    	outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		// Runs after the fields and refreshTrackInfoViews here, the reverse of the order in
		// Audio551905ShowInfoRunnable.
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio551905.DIALOG_TRACK_INFO_ID);
	}
}
