package com.solteria.carkit.utils;

/**
 * Sleep for the app's worker loops.
 */
public class ThreadSleepUtil {

	/** Sleeps; an interrupt ends the sleep early and is kept as the thread's flag. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the flag so the caller's loop can still see the interrupt and stop.
			Thread.currentThread().interrupt();
		}
	}
}
