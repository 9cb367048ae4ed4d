/*
 * Keeps at most one partial wake lock in a static field: acquire releases any lock already held
 * before taking a new one, and release drops it and clears the field, so calls without a held lock
 * do nothing.
 */
package com.talrera.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a partial wake lock while a push message is handled.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null)
			wakeLock.release();

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talrera:WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null)
			wakeLock.release();
		wakeLock = null;
	}
}
