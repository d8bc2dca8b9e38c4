/*
 * Once started, the service waits a delay (500 ms unless the long extra "Delayed" is given), then
 * launches the main activity of the package named in the "PackageName" extra and stops itself. It
 * offers no binding.
 */
package com.welsatix.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class KillSelfService extends Service
{
	private Handler m_handler;
	private String m_pkgName;
	private static long delayed = 500;
	
    public KillSelfService() 
    {
    	// Created in the constructor, so the delayed run is posted to the looper of the thread
    	// that constructs the service.
    	m_handler = new Handler();
    	Log.e("test", "KillSelfServiceHandler");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.e("test", "KillSelfServiceBinde");
		return null;
	}
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		Log.e("test", "KillSelfServiceStart");
		// A sticky restart after the process died brings no intent: relaunch this package
		if (intent == null)
			intent = new Intent().putExtra("PackageName", getPackageName());
    	// Overwrites the shared static field on every start; a missing extra resets it to 500.
    	delayed = intent.getLongExtra("Delayed", 500);
		m_pkgName = intent.getStringExtra("PackageName");
    	
		// Relaunch the given package after the delay, then stop this service
		m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e("test", "KillSelfServiceRun");
		        Intent i = getPackageManager().getLaunchIntentForPackage(m_pkgName);
				startActivity(i);
	            stopSelf();
			}
		}, delayed);

    	// The base return value decides whether the system restarts the service; a restart without
    	// an intent is covered by the null check above.
    	return super.onStartCommand(intent, flags, startId);
    }
}
