/*
 * Turns the tag read for one Audio551908 item into the info dialog, replacing DIALOG_SHOW_METADATA
 * with DIALOG_TRACK_INFO. The item is fixed at construction, so a late result still belongs to the
 * item that asked. It touches dialogs, so it must run on the UI thread.
 */
package com.elrivia.remix.populer;

final class Audio551908TrackInfoCallback
  implements TrackInfoCallback
{
  Audio551908TrackInfoCallback(Audio551908 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Removes dialog 3 and clears old track info before filling fields. A null TrackInfo leaves
   * artist, album and year empty instead of null.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(Audio551908.DIALOG_SHOW_METADATA);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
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
    // Runs only after every field, the blank ones included, has been set.
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // Comes after the fields and refreshTrackInfoViews here, the reverse of the order in
    // Audio551908ShowInfoRunnable.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(Audio551908.DIALOG_TRACK_INFO);
  }

  final Audio551908 owner;
  final AudioItem item;
}
