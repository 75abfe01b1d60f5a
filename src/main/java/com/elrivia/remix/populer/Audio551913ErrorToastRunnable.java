/*
 * Error path of Audio551913's track-info fetch; it touches a dialog and a toast, so it must run on
 * the UI thread.
 */
package com.elrivia.remix.populer;

import android.widget.Toast;

final class Audio551913ErrorToastRunnable
  implements Runnable
{
  Audio551913ErrorToastRunnable(Audio551913 owner)
  {
    this.owner = owner;
  }

  /**
   * Closes dialog 3 and shows a long toast saying track info was unavailable.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio551913 owner;
}
