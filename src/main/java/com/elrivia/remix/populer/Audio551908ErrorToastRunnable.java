/*
 * Error path of Audio551908's track-info fetch; it closes the DIALOG_SHOW_METADATA loading dialog
 * before the toast, and since it touches both it must run on the UI thread.
 */
package com.elrivia.remix.populer;

import android.widget.Toast;

final class Audio551908ErrorToastRunnable
  implements Runnable
{
  Audio551908ErrorToastRunnable(Audio551908 owner)
  {
    this.owner = owner;
  }

  /**
   * Closes dialog 3 and shows a long toast saying track info was unavailable.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio551908.DIALOG_SHOW_METADATA);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio551908 owner;
}
