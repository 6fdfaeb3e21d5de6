/*
 * Holds at most one full wake lock per instance, which keeps the screen and the CPU on between
 * acquire and release.
 */
package com.galtelio.edu.zxapp.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Repeated calls while a lock exists do nothing, so a single release balances them.
     */
    public void acquire(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
            wakeLock.acquire();
        }
    }

    /**
     * Clearing the field lets a later acquire create and take a new lock.
     */
    public void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static WakeLockHelper create() {
        return new WakeLockHelper();
    }
}
