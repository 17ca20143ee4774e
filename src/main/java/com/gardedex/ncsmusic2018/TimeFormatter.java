package com.gardedex.ncsmusic2018;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A time in milliseconds as minutes and seconds, "m:ss". */
	public static String format(int ms) {
		// Integer division drops the leftover milliseconds, and minutes never wrap into hours. For
		// example, 61999 gives "1:01" and 3723000 gives "62:03".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
