package com.elrivia.remix.populer;

final class Audio551908$17
  implements TrackInfoCallback
{
  Audio551908$17(Audio551908 paramAudio551908, AudioItem paramAudioItem)
  {
    this.owner = paramAudio551908;
    this.item = paramAudioItem;
  }

  /**
   * Removes dialog 3 and clears old track info before filling fields. A null TrackInfo leaves
   * artist, album and year empty instead of null.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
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
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }

  final Audio551908 owner;
  final AudioItem item;
}
