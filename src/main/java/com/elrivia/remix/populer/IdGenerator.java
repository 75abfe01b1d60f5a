/*
 * Hands out increasing ints from one shared atomic counter, so concurrent callers get distinct
 * codes.
 */
package com.elrivia.remix.populer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that tell PendingIntents apart.
 */
public final class IdGenerator {

	// Seeded from the clock, so codes of PendingIntents kept from an earlier run are not met again
	private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

	public static int next() {
		return last.incrementAndGet();
	}
}
