/*
 * Tests three library helpers under Robolectric: the crash handler must log a stack trace under
 * the tag "Crash" and pass the exception to its callback, LogToFile must write lines only while
 * its static mark is set, and a wake lock must come back held.
 */
package com.welsatix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
	@Test
	public void crashHandlerLogsTheStackTraceAndHandsTheExceptionOn() throws Exception
	{
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handed = new ArrayList<Throwable>();
		final RuntimeException boom = new RuntimeException( "boom" );
		try
		{
			CrashHandler.getInstance().init( new ICrashHandlerImpl()
			{
				@Override
				public void HandleUncaughtException( Throwable ex )
				{
					handed.add( ex );
				}
			} );
			// The lambda throws uncaught, so the exception reaches the thread's default handler;
			// join makes the assertions run after that.
			Thread thread = new Thread( () -> { throw boom; } );
			thread.start();
			thread.join();
		}
		finally
		{
			// Restoring the earlier default handler keeps this test's callback from catching other
			// tests' failures.
			Thread.setDefaultUncaughtExceptionHandler( previous );
		}

		assertEquals( 1, handed.size() );
		assertSame( boom, handed.get( 0 ) );
		String logged = ShadowLog.getLogsForTag( "Crash" ).get( 0 ).msg;
		assertTrue( logged.startsWith( "java.lang.RuntimeException: boom\n" ) );
		// The stack trace frames name this test class.
		assertTrue( logged.contains( "HelpersTest" ) );
	}

	@Test
	public void logToFileAppendsLinesOnlyWhileSaveLogMarkIsSet() throws Exception
	{
		// Marks external storage mounted so the log file below it can be written.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		File log = new File( Environment.getExternalStorageDirectory(), "log/lastknight_logfile.log" );
		try
		{
			LogToFile.SaveLogMark = true;
			LogToFile.Write( "first" );
			LogToFile.Write( "second" );
			LogToFile.SaveLogMark = false;
			LogToFile.Write( "dropped" );
		}
		finally
		{
			// The mark is static, so it is set again even if a write throws.
			LogToFile.SaveLogMark = true;
		}

		// Each Write is one line, and "dropped" is absent.
		assertEquals( List.of( "first", "second" ), Files.readAllLines( log.toPath() ) );
	}

	@Test
	public void wakeLockAquireReturnsAHeldLock()
	{
		assertTrue( SystemTools.WakeLockAquire( RuntimeEnvironment.getApplication(), "lastknight:test" ).isHeld() );
	}
}
