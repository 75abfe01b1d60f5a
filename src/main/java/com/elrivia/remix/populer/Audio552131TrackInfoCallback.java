/*
 * Takes the result of a track lookup and shows it in the activity's track-info dialog, after first
 * removing the progress dialog. Artist, album and year come from the result, or are left blank
 * when the result is null; the shoutcast field is always blank. Unlike the show-info runnable,
 * prepareTrackInfoDialog runs here after the views are refreshed and the showing flag is set, just
 * before the dialog is shown.
 */
package com.elrivia.remix.populer;

final class Audio552131TrackInfoCallback implements TrackInfoCallback {
    final Audio552131 activity;
    final AudioItem item;

    Audio552131TrackInfoCallback(Audio552131 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.activity.removeDialog(Audio552131.DIALOG_GETTING_TRACK_INFO);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Title and description always come from the item, never from the lookup. All fields are
        // set before refreshTrackInfoViews and showDialog.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio552131.DIALOG_TRACK_INFO);
    }

}
