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
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
