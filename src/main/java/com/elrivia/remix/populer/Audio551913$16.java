package com.elrivia.remix.populer;

/**
 * Passes a successful lookup to the owner's track info display; on error it only records the
 * failing string.
 */
final class Audio551913$16
  implements ItemListener.ItemCallback
{
  Audio551913$16(Audio551913 paramAudio551913, AudioItem paramAudioItem)
  {
    this.owner = paramAudio551913;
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

  final Audio551913 owner;
  final AudioItem item;
}
