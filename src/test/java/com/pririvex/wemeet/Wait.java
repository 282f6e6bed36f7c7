/*
 * Idles the main looper, checks the condition, and sleeps 20 ms between passes so other threads
 * can post results, failing after 15 seconds. A condition that is already true costs one idle
 * pass.
 */
package com.pririvex.wemeet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.os.Looper;

/** Test helper: runs the main looper until a condition holds. */
public final class Wait {
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
