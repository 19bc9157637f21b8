package com.elvovel.joinnet.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stands in for the host's SystemClock.sleep as a device runs it: the calling thread sleeps for
 * that long. Robolectric's own shadow returns at once and moves the whole program's clock on
 * instead, so the program's worker threads, which pace their loops with it, spin and run the
 * clock of every timer far ahead of the time that passes.
 */
@Implements(SystemClock.class)
public class ShadowThreadSleep extends ShadowPausedSystemClock
{
	@Implementation
	protected static void sleep(long lMs)
	{
		try {
			// Returns early when interrupted; Android's SystemClock.sleep still waits the full
			// time.
			Thread.sleep(lMs);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
