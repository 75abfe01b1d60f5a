/*
 * Error path of Audio551927's track-info fetch; it removes a dialog and shows a toast, so it must
 * run on the UI thread.
 */
package com.elrivia.remix.populer;

import android.widget.Toast;

final class Audio551927ErrorToastRunnable implements Runnable
{
	final Audio551927 audio;

	Audio551927ErrorToastRunnable(Audio551927 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Dialog 3 is removed first, so only the toast remains.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
