package com.gardedex.ncsmusic2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the UI thread every half second, from start() until stop().
 */
public class Blinker {

	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable blink;

	/**
	 * The wrapper reposts itself after each run, so it repeats until its callbacks are removed.
	 */
	public Blinker(final Runnable runnable) {
		blink = new Runnable() {
			@Override
			public final void run() {
				runnable.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts blinking; a running blink starts over. */
	public void start() {
		handler.removeCallbacks(blink);
		// The first run comes after half a second, not at once.
		handler.postDelayed(blink, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(blink);
	}
}
