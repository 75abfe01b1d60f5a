package com.elrivia.remix.populer;

import android.widget.Toast;

final class Audio551927$19 implements Runnable
{
	final Audio551927 audio;

	Audio551927$19(Audio551927 paramAudio551927)
	{
		this.audio = paramAudio551927;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so only the toast remains.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
