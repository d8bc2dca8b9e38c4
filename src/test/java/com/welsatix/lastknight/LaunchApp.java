package com.welsatix.lastknight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app in Robolectric as a phone does. It takes the launcher activity from the
 * manifest, grants and answers the permission request, follows the intent into the game screen
 * (with the unpaid billing stand-in bound as Google Play's), calls Init("") as the game does when
 * it starts, and prints what the Unity stand-in received. It prints; it is no test.
 * Run: mvn -B -q test -Dtest=LaunchApp
 * The tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
	static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Test
	public void run() throws ClassNotFoundException
	{
		bindBilling( new UnpaidBillingService() );
		shadowOf( RuntimeEnvironment.getApplication().getSystemService( TelephonyManager.class ) ).setDeviceId( "356938035643809" );
		UnityPlayerActivity game = startGame( PERMISSIONS ).get();
		game.Init( "" );
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
			System.out.println( "Unity received: " + item.msg );
	}

	/** Binds service as Google Play's billing service. */
	static void bindBilling( IBinder service )
	{
		Intent bind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindServiceForIntent( bind, new ComponentName( "com.android.vending", "InAppBillingService" ), service );
	}

	/** Starts the manifest's launcher activity on a phone whose storage is mounted. */
	static PermissionActivity launch() throws ClassNotFoundException
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
		return (PermissionActivity)follow( launcher ).get();
	}

	/** Starts the activity that intent names. */
	static ActivityController<? extends Activity> follow( Intent intent ) throws ClassNotFoundException
	{
		return Robolectric.buildActivity( Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class ), intent ).setup();
	}

	/** Launches the app, grants the given permissions, answers the request and starts the game screen it opens. */
	static ActivityController<UnityPlayerActivity> startGame( String... granted ) throws ClassNotFoundException
	{
		PermissionActivity permissions = launch();
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( granted );
		ShadowActivity.PermissionsRequest request = shadowOf( permissions ).getLastRequestedPermission();
		shadowOf( permissions ).clearNextStartedActivities();
		int[] results = new int[request.requestedPermissions.length];
		for( int i = 0; i < results.length; i++ )
			results[i] = permissions.checkSelfPermission( request.requestedPermissions[i] );
		permissions.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, results );
		@SuppressWarnings("unchecked")
		ActivityController<UnityPlayerActivity> game = (ActivityController<UnityPlayerActivity>)follow( shadowOf( permissions ).getNextStartedActivity() );
		return game;
	}

	/** What the app sent to the game, as "method argument". */
	static List<String> messagesToGame()
	{
		List<String> messages = new ArrayList<String>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
			if( item.msg.startsWith( "UnitySendMessage GameStart " ) )
				messages.add( item.msg.substring( "UnitySendMessage GameStart ".length() ) );
		return messages;
	}

	static boolean logged( String tag, String text )
	{
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( tag ) )
			if( item.msg.contains( text ) )
				return true;
		return false;
	}

	/** Runs the main looper, and lets worker threads go on, until done or about five seconds have passed. */
	static void idleUntil( BooleanSupplier done ) throws InterruptedException
	{
		for( int i = 0; i < 500 && !done.getAsBoolean(); i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
	}
}
