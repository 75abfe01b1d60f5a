/*
 * Turns Audio551913's loading dialog 3 into info dialog 2 using only the item's own text, with no
 * fetched tags. It must run on the UI thread.
 */
package com.elrivia.remix.populer;

final class Audio551913ShowInfoRunnable
  implements Runnable
{
  Audio551913ShowInfoRunnable(Audio551913 owner, AudioItem item)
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
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The views are refreshed once all six fields are set, and showingTrackInfo is set before
    // dialog 2 is shown.
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }

  final Audio551913 owner;
  final AudioItem item;
}
