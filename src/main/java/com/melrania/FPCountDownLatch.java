/*
 * Wraps CountDownLatch so that a long wait logs a warning with the latch's name every five seconds
 * rather than blocking silently.
 */
package com.melrania;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// a latch that warns, naming itself, while it is kept waiting
public class FPCountDownLatch extends CountDownLatch
{
	private static final String TAG = "FPCountDownLatch";
	private static final int WARNING_SECONDS = 5;
	private final String mName;

	public FPCountDownLatch(String name, int count)
	{
		super(count);
		mName = name;
	}

	public void awaitWithWarnings()
	{
		try
		{
			// A timed-out await returns false, so the loop logs and waits again. It leaves only
			// when the count reaches zero.
			while (!await(WARNING_SECONDS, TimeUnit.SECONDS))
				FPAPI.fpLog('w', TAG, mName + " still waiting after " + WARNING_SECONDS + " seconds");
		}
		catch (InterruptedException e)
		{
			FPAPI.fpLog('w', TAG, mName + " interrupted while waiting");
			// Puts the interrupt flag back, so callers still see the interruption after an early
			// return.
			Thread.currentThread().interrupt();
		}
	}
}
