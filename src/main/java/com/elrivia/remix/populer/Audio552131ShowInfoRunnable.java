/*
 * Shows the track-info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast left blank. The progress dialog is removed first, and every field is
 * set before the views are refreshed, the showing flag is raised and the info dialog is shown.
 */
package com.elrivia.remix.populer;

final class Audio552131ShowInfoRunnable implements Runnable {
    final Audio552131 activity;
    final AudioItem item;

    Audio552131ShowInfoRunnable(Audio552131 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio552131.DIALOG_GETTING_TRACK_INFO);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio552131.DIALOG_TRACK_INFO);
    }
}
