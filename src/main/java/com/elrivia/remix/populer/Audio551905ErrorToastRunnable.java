/*
 * Error path of Audio551905's track-info fetch; it removes a dialog and shows a toast, so it must
 * run on the UI thread.
 */
package com.elrivia.remix.populer;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio551905ErrorToastRunnable implements Runnable {

	final Audio551905 outer;

	Audio551905ErrorToastRunnable(Audio551905 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio551905.DIALOG_LOADING_TRACK_INFO_ID);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
