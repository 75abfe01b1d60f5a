/*
 * Removes the track-info progress dialog and shows a long toast saying track info could not be
 * fetched; as a Runnable, it can be posted to the UI thread.
 */
package com.elrivia.remix.populer;

import android.widget.Toast;

final class Audio552131ErrorToastRunnable implements Runnable {
    final Audio552131 activity;

    Audio552131ErrorToastRunnable(Audio552131 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio552131.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
