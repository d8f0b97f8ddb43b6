package me.clock.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running while an alarm rings. One lock for the whole app: acquiring it again while
 * it is held changes nothing.
 */
public class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sCpuWakeLock;

	public static void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock == null) {
			final PowerManager pm = (PowerManager) context.getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmClock:alert");
			sCpuWakeLock.setReferenceCounted(false);
		}
		sCpuWakeLock.acquire();
	}

	public static void releaseCpuWakeLock() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
		}
	}
}
