/*
 * Must run on the UI thread. The loading dialog is removed first, then the fields are reset and
 * filled and refreshTrackInfoViews pushes them to the views, and showingTrackInfo is set before
 * showDialog.
 */
package com.elrivia.remix.populer;

/**
 * Shows the track-info dialog with only the item's title and description. All other fields are
 * blanked.
 */
final class Audio551905ShowInfoRunnable implements Runnable {

	final Audio551905 outer;
	final AudioItem item;

	Audio551905ShowInfoRunnable(Audio551905 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio551905.DIALOG_LOADING_TRACK_INFO_ID);
		outer.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled;
		// Audio551905TrackInfoCallback calls it after refreshTrackInfoViews.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio551905.DIALOG_TRACK_INFO_ID);
	}
}
