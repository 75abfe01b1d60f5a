/*
 * Replaces Audio551908's DIALOG_SHOW_METADATA loading dialog with DIALOG_TRACK_INFO, built from
 * the item alone with no fetched tags. It touches dialogs, so it must run on the UI thread.
 */
package com.elrivia.remix.populer;

final class Audio551908ShowInfoRunnable
  implements Runnable
{
  Audio551908ShowInfoRunnable(Audio551908 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the item's own title and description with every looked-up field blank. Here
   * prepareTrackInfoDialog runs before the fields are set.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio551908.DIALOG_SHOW_METADATA);
    this.owner.resetTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The views are refreshed only once every field is set, and showingTrackInfo is set before
    // showDialog opens DIALOG_TRACK_INFO.
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio551908.DIALOG_TRACK_INFO);
  }

  final Audio551908 owner;
  final AudioItem item;
}
