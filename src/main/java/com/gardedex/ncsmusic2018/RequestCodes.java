package com.gardedex.ncsmusic2018;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call so no earlier PendingIntent is reused.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		// Starts at 1 and is thread-safe. After Integer.MAX_VALUE calls it wraps to negative
		// codes.
		return last.incrementAndGet();
	}
}
