package com.belletro.apps.nightlampmulticolor;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock, so the sleep timer's alarm is not lost while the screen is off.
 */
public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    /**
     * Takes a new partial wake lock under the given tag, letting go of one already held.
     */
    public static void acquirePartial(Context context, String tag) {
        release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
