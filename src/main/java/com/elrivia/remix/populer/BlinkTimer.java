/*
 * Repeats a task on the main looper every 500 ms: the runnable reposts itself after each run, and
 * stop removes the pending post, which ends the chain.
 */
package com.elrivia.remix.populer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {

	private static final int INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	public void start() {
		// The flag keeps a second start from chaining a second tick.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
