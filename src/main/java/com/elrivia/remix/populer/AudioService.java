package com.elrivia.remix.populer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist, one track at a time.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}
}
