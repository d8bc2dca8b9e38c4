/*
 * Acquires a screen-dim wake lock with no timeout, so it holds until the caller releases the
 * returned lock; ON_AFTER_RELEASE keeps the screen on briefly after release.
 */
package com.welsatix.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class SystemTools 
{
	@SuppressLint("Wakelock")
	public static PowerManager.WakeLock WakeLockAquire(Context context, String tag)
	{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tag);
		wl.acquire();
		return wl;
	}
}
