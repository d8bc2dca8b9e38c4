/*
 * Installs a process-wide handler for uncaught exceptions that turns the exception and its stack
 * frames into one text, logs it as an error and then hands the exception to an optional callback
 * set in init.
 */
package com.welsatix.lib;

import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    public static final String TAG = "CrashHandler";
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static CrashHandler Ins = new CrashHandler();
    private ICrashHandlerImpl m_handlerImpl;

    private CrashHandler()
    {

    }

    public static CrashHandler getInstance()
    {
        return Ins;
    }

    public void init(ICrashHandlerImpl impl)
    {
        // Read before this object is installed below; reading it afterwards would return this
        // handler itself.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        m_handlerImpl = impl;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex)
    {
    	StackTraceElement[] elements = ex.getStackTrace();
    	String msg = ex.toString();
    	
    	// Each frame goes on its own line after the exception text, so two frames give the
    	// toString text followed by two newline-led lines.
    	for(int i = 0; i < elements.length; i++)
    	{
    		msg += "\n";
    		msg += elements[i].toString();
    	}
    	
    	handleException(msg);
        Log.e("Crash", msg);
        
    	// A null callback, as before init or when init got null, just skips forwarding.
    	if (m_handlerImpl != null)
        	m_handlerImpl.HandleUncaughtException(ex);
    }

    /**
     * Hook for custom processing of the crash text; currently does nothing.
     * @param msg exception text followed by its stack trace
     */
    private void handleException(String msg)
    {
    }
}
