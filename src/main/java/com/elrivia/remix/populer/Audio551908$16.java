package com.elrivia.remix.populer;

/**
 * Passes a successful lookup to the owner's track info display; on error it only records the
 * failing string.
 */
final class Audio551908$16
  implements ItemListener.ItemCallback
{
  Audio551908$16(Audio551908 paramAudio551908, AudioItem paramAudioItem)
  {
    this.owner = paramAudio551908;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramItemResult)
  {
    this.owner.showTrackInfo(this.item, paramItemResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Codes -3 and -1 both store the string in the owner's lastBadHtml; every other code is
    // ignored.
    if (paramInt == -3)
      this.owner.lastBadHtml = paramString;
    else
      switch (paramInt)
      {
      case -1:
        this.owner.lastBadHtml = paramString;
      }
  }

  final Audio551908 owner;
  final AudioItem item;
}
