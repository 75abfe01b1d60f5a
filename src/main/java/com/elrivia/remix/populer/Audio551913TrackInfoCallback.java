/*
 * Result handler for one Audio551913 item's tag read: it closes loading dialog 3, fills the fields
 * and opens info dialog 2. The item is fixed at construction, so title and description come from
 * the item that asked. It must run on the UI thread.
 */
package com.elrivia.remix.populer;

final class Audio551913TrackInfoCallback
  implements TrackInfoCallback
{
  Audio551913TrackInfoCallback(Audio551913 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Removes dialog 3 and clears old track info before filling fields. A null TrackInfo leaves
   * artist, album and year empty instead of null.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast is always blank here; title and description always come from the item.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // Here prepareTrackInfoDialog follows refreshTrackInfoViews, the reverse of the order in
    // Audio551913ShowInfoRunnable.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }

  final Audio551913 owner;
  final AudioItem item;
}
