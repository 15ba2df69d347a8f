/*
 * Keeps at most one static wake lock that wakes the screen bright on acquire. Acquiring again is
 * ignored until releaseCpuLock releases the lock and clears the field, and both methods lock on
 * the class so the check and the set cannot interleave.
 */
package com.RaldaRix.aha_dic;

import android.content.Context;
import android.os.PowerManager;

public class PushWakeLock {
	private static PowerManager.WakeLock sCpuWakeLock;

	public static synchronized void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "aha_dic:push");
		sCpuWakeLock.acquire();
	}

	public static synchronized void releaseCpuLock() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
