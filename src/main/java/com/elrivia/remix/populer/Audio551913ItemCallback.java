/*
 * Binds one Audio551913 and one AudioItem, so onResult always shows the item that made the
 * request.
 */
package com.elrivia.remix.populer;

/**
 * Passes a successful lookup to the owner's track info display; on error it only records the
 * failing string.
 */
final class Audio551913ItemCallback
  implements ItemListener.ItemCallback
{
  Audio551913ItemCallback(Audio551913 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Codes -3 and -1 both store the string in the owner's lastBadHtml; every other code is
    // ignored.
    if (code == -3)
      this.owner.lastBadHtml = url;
    else
      switch (code)
      {
      case -1:
        // Each qualifying error overwrites lastBadHtml, so only the latest URL is kept.
        this.owner.lastBadHtml = url;
      }
  }

  final Audio551913 owner;
  final AudioItem item;
}
