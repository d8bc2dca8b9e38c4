/*
 * Tests the game activity's traffic with the game: Init's messages, the sign-in and sign-out
 * answers, the forwarding of lifecycle and input to the player, and the restart path. Before each
 * test, UnpaidBillingService is bound as the billing service, and each test starts the app through
 * LaunchApp's steps. What the game received is read from log lines under the Unity tag.
 */
package com.welsatix.lastknight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.welsatix.lib.KillSelfService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
	@Before
	public void googlePlayBilling()
	{
		// Bound before every test, so the billing setup during startup finds a service.
		LaunchApp.bindBilling( new UnpaidBillingService() );
	}

	@Test
	public void initSendsSdkInitedThenReInitWithTheSettingsAndTheTelephonyId() throws Exception
	{
		shadowOf( RuntimeEnvironment.getApplication().getSystemService( TelephonyManager.class ) ).setDeviceId( "356938035643809" );
		UnityPlayerActivity game = LaunchApp.startGame( LaunchApp.PERMISSIONS ).get();
		game.Init( "" );

		List<String> messages = LaunchApp.messagesToGame();
		// sdkInited comes first, then ReInit with a JSON object of settings; the test pins a few
		// fields.
		assertEquals( "sdkInited ", messages.get( 0 ) );
		JSONObject reInit = new JSONObject( messages.get( 1 ).substring( "ReInit ".length() ) );
		assertEquals( "356938035643809", reInit.getString( "deviceId" ) );
		assertEquals( "0", reInit.getString( "isEmulator" ) );
		assertEquals( "1.0.0", reInit.getString( "versionName" ) );
		assertEquals( game.getString( R.string.channel_id ), reInit.getString( "channel_id" ) );
		assertEquals( game.getString( R.string.Asset_url ), reInit.getString( "asset_url" ) );
		assertEquals( game.getString( R.string.adjust_levelid ), reInit.getString( "adjust_levelid" ) );
		// Counting all 18 fields catches any key added or dropped.
		assertEquals( 18, reInit.length() );
	}

	@Test
	public void initWithoutPermissionsSendsAFreshUuidAsEmulator() throws Exception
	{
		// With no permissions granted, Init sends a 36-character identifier that changes on every
		// call, and isEmulator is 1.
		UnityPlayerActivity game = LaunchApp.startGame().get();
		game.Init( "" );
		game.Init( "" );

		List<String> messages = LaunchApp.messagesToGame();
		// Messages alternate between sdkInited and ReInit, so indexes 1 and 3 hold the two ReInit
		// objects.
		JSONObject first = new JSONObject( messages.get( 1 ).substring( "ReInit ".length() ) );
		JSONObject second = new JSONObject( messages.get( 3 ).substring( "ReInit ".length() ) );
		assertEquals( "1", first.getString( "isEmulator" ) );
		assertEquals( 36, first.getString( "deviceId" ).length() );
		assertNotEquals( first.getString( "deviceId" ), second.getString( "deviceId" ) );
	}

	@Test
	public void signInAnswersGiveLoginSuccessOnlyWithAnAccount() throws Exception
	{
		UnityPlayerActivity game = LaunchApp.startGame( LaunchApp.PERMISSIONS ).get();

		game.sdkLogin( "" );
		ShadowActivity.IntentForResult signIn = shadowOf( game ).getNextStartedActivityForResult();
		// Sign-in is started for a result with request code 1000.
		assertEquals( 1000, signIn.requestCode );
		shadowOf( game ).receiveResult( signIn.intent, Activity.RESULT_CANCELED, new Intent() );
		game.sdkLogin( "" );
		signIn = shadowOf( game ).getNextStartedActivityForResult();
		shadowOf( game ).receiveResult( signIn.intent, Activity.RESULT_OK, new Intent().putExtra( "googleSignInStatus", new Status( CommonStatusCodes.SIGN_IN_REQUIRED ) ) );
		// A cancelled result, and an OK result that carries only a SIGN_IN_REQUIRED status, both
		// send nothing.
		assertTrue( LaunchApp.messagesToGame().isEmpty() );

		game.sdkLogin( "" );
		signIn = shadowOf( game ).getNextStartedActivityForResult();
		// expirationTime is set one hour ahead, in seconds. The game must pass tokenId and id on
		// as token and user_id.
		GoogleSignInAccount account = GoogleSignInAccount.zaa( "{\"id\":\"1234567890\",\"tokenId\":\"id-token\",\"email\":\"knight@example.com\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[\"email\"]}" );
		shadowOf( game ).receiveResult( signIn.intent, Activity.RESULT_OK, new Intent().putExtra( "googleSignInAccount", account ) );

		assertEquals( 1, LaunchApp.messagesToGame().size() );
		JSONObject login = new JSONObject( LaunchApp.messagesToGame().get( 0 ).substring( "LoginSuccess ".length() ) );
		assertEquals( "id-token", login.getString( "token" ) );
		assertEquals( "1234567890", login.getString( "user_id" ) );
	}

	@Test
	public void logoutIsSentOnceSignOutCompletes() throws Exception
	{
		UnityPlayerActivity game = LaunchApp.startGame( LaunchApp.PERMISSIONS ).get();
		game.sdkLogout( "" );
		// Google Play services is absent: cancelling its error dialogs lets signOut complete as a failure.
		LaunchApp.idleUntil( () -> {
			// Iterating over a copy lets dialogs be cancelled while the list is walked.
			for( Dialog dialog : new ArrayList<Dialog>( ShadowDialog.getShownDialogs() ) )
				if( dialog.isShowing() )
					dialog.cancel();
			return !LaunchApp.messagesToGame().isEmpty();
		} );
		assertEquals( List.of( "Logout " ), LaunchApp.messagesToGame() );
	}

	@Test
	public void unityPlayerFollowsTheScreenAndBackSendsExit() throws Exception
	{
		ActivityController<UnityPlayerActivity> controller = LaunchApp.startGame( LaunchApp.PERMISSIONS );
		UnityPlayerActivity game = controller.get();
		Configuration landscape = new Configuration( game.getResources().getConfiguration() );
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.pause().resume().configurationChange( landscape ).windowFocusChanged( true );
		game.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0 ) );
		game.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A ) );
		game.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		controller.pause().stop().destroy();

		// The first word of each Unity log line names the player call, so the list records the
		// order in which the activity forwarded them.
		List<String> player = new ArrayList<String>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
			player.add( item.msg.split( " " )[0] );
		// Back is not injected as a key event: only the touch and the A key produce injectEvent,
		// and back gives the UnitySendMessage entry.
		assertEquals( List.of( "UnityPlayer", "resume", "pause", "resume", "configurationChanged", "windowFocusChanged", "injectEvent", "injectEvent", "UnitySendMessage", "pause", "quit" ), player );
		assertTrue( LaunchApp.logged( "Unity", " land" ) );
		assertEquals( List.of( "Exit " ), LaunchApp.messagesToGame() );
	}

	@Test
	public void restartAppRelaunchesTheAppFromKillSelfService() throws Exception
	{
		UnityPlayerActivity game = LaunchApp.startGame( LaunchApp.PERMISSIONS ).get();
		// Earlier starts are cleared, so the checks see only what RestartApp and the service
		// start.
		shadowOf( game ).clearStartedServices();
		shadowOf( game ).clearNextStartedActivities();
		game.RestartApp( "" );
		assertTrue( ShadowProcess.wasKilled( Process.myPid() ) );

		Intent started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService();
		assertEquals( KillSelfService.class.getName(), started.getComponent().getClassName() );
		ServiceController<KillSelfService> service = Robolectric.buildService( KillSelfService.class, started ).create().startCommand( 0, 1 );
		// After 499 ms nothing has started, and one more millisecond starts it, so the relaunch is
		// delayed by 500 ms.
		ShadowLooper.idleMainLooper( 499, TimeUnit.MILLISECONDS );
		assertEquals( null, shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() );
		ShadowLooper.idleMainLooper( 1, TimeUnit.MILLISECONDS );

		Intent relaunch = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		assertEquals( PermissionActivity.class.getName(), relaunch.getComponent().getClassName() );
		// After relaunching, the service stops itself.
		assertTrue( shadowOf( service.get() ).isStoppedBySelf() );

		// Restarted by the system after its process died, it gets no intent and still relaunches the app.
		service = Robolectric.buildService( KillSelfService.class ).create();
		// onStartCommand is called directly so that the intent can be null.
		service.get().onStartCommand( null, 0, 2 );
		ShadowLooper.idleMainLooper( 500, TimeUnit.MILLISECONDS );
		assertEquals( PermissionActivity.class.getName(), shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getComponent().getClassName() );
	}
}
