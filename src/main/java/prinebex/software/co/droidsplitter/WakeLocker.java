package prinebex.software.co.droidsplitter;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock while a split or join runs, so the CPU keeps working with the
 * screen off.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// A lock still held from an earlier run is let go first.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "droidsplitter:work");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
