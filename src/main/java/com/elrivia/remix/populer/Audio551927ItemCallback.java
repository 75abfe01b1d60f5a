/*
 * Routes a Shoutcast lookup for one Audio551927 item: a result goes to showTrackInfo, and an error
 * only records its URL.
 */
package com.elrivia.remix.populer;

/**
 * Callback bound to one item, so a result is applied to that item even if the player has moved on.
 */
final class Audio551927ItemCallback implements ItemListener.ItemCallback
{
  final Audio551927 audio;
  final AudioItem item;

  Audio551927ItemCallback(Audio551927 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 keep the stream's url
    if ((code != -3) && (code != -1))
      return;
    // Other codes leave any previously stored url unchanged.
    this.audio.lastBadHtml = url;
  }
}
