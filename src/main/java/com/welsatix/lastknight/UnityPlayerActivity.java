/*
 * Hosts the Unity player as this activity's view and connects it to Google Sign-In and to in-app
 * billing through an IABProxy. Public methods taking one string argument (Init, sdkLogin,
 * sdkLogout, Pay, RestartApp) start each flow, and results go back to Unity with UnitySendMessage
 * on the "GameStart" object. A purchase runs from Pay, which opens the payment screen and clears
 * m_paymentActivityFinish, to IABResult_ConsumeAsync, which posts to mHandler. The handler then
 * queues the JSON on a single-thread executor that waits for onActivityResult to set the flag
 * before sending PaySuccess. Lifecycle, focus, key and motion events are forwarded to the
 * UnityPlayer.
 */
package com.welsatix.lastknight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welsatix.lib.IABProxy;
import com.welsatix.lib.IABResultHandler;
import com.welsatix.lib.KillSelfService;
import com.welsatix.lib.LogToFile;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IABResultHandler so the billing proxy given this object in onCreate can report back
 * to it.
 */
public class UnityPlayerActivity extends FragmentActivity implements IABResultHandler
{
	/**
	 * Created in onCreate; the lifecycle, input and focus overrides below all dereference it, so
	 * they rely on onCreate having run first.
	 */
	protected UnityPlayer mUnityPlayer;
	/**
	 * Filled by reInit from the package info and sent to Unity as versionName; it keeps its
	 * previous value if the package lookup fails.
	 */
	public String m_versionName = "";
	private IABProxy m_iabProxy;
	private String m_roleID;
	private int m_roleLevel;
	private String m_roleName;
	private ArrayList<Integer> uGInfo;
	private boolean User_Created = false;
	private ArrayList<Long> Uid_list = new ArrayList<Long>();
	private static final String TAG = "NOKSDK";
	private boolean m_EnterServer = false;
	// Upload data types
	public static final int TYPE_SELECT_SERVER = 1;
	/**
	 * Returned by getUploadDataType for the matching event names.
	 */
	public static final int TYPE_CREATE_ROLE = 2;
	public static final int TYPE_ENTER_GAME = 3;
	public static final int TYPE_LEVEL_UP = 4;
	public static final int TYPE_EXIT_GAME = 5;

	/**
	 * Built in initHandler during onCreate, so it is bound to the main thread's looper and its
	 * messages are handled there.
	 */
	private Handler mHandler;
	/**
	 * Value put in Message.arg1 to mark a pay-success message; the handler ignores messages with
	 * any other arg1.
	 */
	private final int TASK_PAYSUCCESS_ID = 100001;
	/**
	 * Static single worker thread: PaySuccess deliveries run one at a time in the order they were
	 * queued, so one that is still waiting delays every later one.
	 */
	private static final Executor m_paySuccessExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Window in milliseconds within which a second sdkLogin call counts as a repeat tap.
	 */
	private static final int TIME_INTERVAL = 500;
	/**
	 * Time of the last call that started a new tap window; it starts at 0, so the first sdkLogin
	 * always sees SdkLogin as false.
	 */
	private long m_Backpressed;
	private boolean SdkLogin = false;
	/**
	 * Static flag gating printinfoLog and printdebugLog; it is only ever set to true, in Init, so
	 * those helpers log nothing before Init runs.
	 */
	private static boolean m_Debug;
	/**
	 * Volatile because the main thread writes it (Pay, onActivityResult) while the executor's
	 * worker thread polls it; true means no payment screen is open.
	 */
	private volatile boolean m_paymentActivityFinish = true;
	private GoogleApiClient m_googleApiClient;
	private GoogleSignInClient m_googleSignInClient;
	/**
	 * Set in handleSignInResult and cleared on logout; while it is true, further sign-in results
	 * are ignored.
	 */
	private boolean m_isGoogleSignedIn = false;
	/**
	 * Request code for the sign-in intent; it is widened to int both when the intent is started
	 * and when results are compared.
	 */
	private short RC_SIGN_IN = 1000;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate( savedInstanceState );

		getWindow().setFormat( PixelFormat.RGBX_8888 );

		mUnityPlayer = new UnityPlayer( this );
		setContentView( mUnityPlayer );
		mUnityPlayer.requestFocus();
		
		// Creates mHandler before the billing proxy is set up, so the handler exists before the
		// proxy can report a consumed purchase.
		initHandler();

		googleplaySignInInit();

		m_iabProxy = new IABProxy();
		// The proxy gets this activity both as its context and as its result handler, along with
		// the billing key from string resources.
		m_iabProxy.Init( this, this, getString(R.string.iab_key) );
	}

	/**
	 * Initializes the SDK and sends the init data to Unity.
	 */
	public void Init( String Message )
	{
		printinfoLog( TAG, "##### The9 SDK Start Initialization " + Message + " #####" );
		
		// Only the exact resource text "true" turns debug logging on; any other value leaves
		// m_Debug as it was.
		if( getString( R.string.Debug ).equals( "true" ) )
		{
			m_Debug = true;
			printinfoLog( TAG, "Debug : " + (m_Debug ? "Yes" : "No") );
		}
		else
		{
			printinfoLog( TAG, "Debug : " + (m_Debug ? "Yes" : "No") );
		}

		Log.i( TAG, "Init Thread:" + Thread.currentThread().getName() );
		// Sends sdkInited before reInit sends the ReInit configuration, so Unity receives the two
		// messages in that order.
		UnityPlayer.UnitySendMessage( "GameStart", "sdkInited", "" );

		// Clears any pending payment wait left over from before this Init.
		m_paymentActivityFinish = true;

		reInit();
	}

	@SuppressLint("HandlerLeak")
	private void initHandler()
	{
		// A Handler built without an explicit Looper attaches to the creating thread, which here
		// is the main thread because initHandler runs from onCreate.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage( Message msg )
			{
				Log.i( TAG, "handleMessage: " + msg.toString() );

				if( LogToFile.SaveLogMark )
					LogToFile.Write( "handleMessage: " + msg.toString() );
				
				if( msg.arg1 == TASK_PAYSUCCESS_ID )
				{
					// The purchase JSON that IABResult_ConsumeAsync put in msg.obj; it is final so
					// the runnable below can send it.
					final String json = (String)msg.obj;
					Log.i( TAG, "handleMessage: PaySuccess" );

					if( LogToFile.SaveLogMark )
						LogToFile.Write( "handleMessage: PaySuccess bf" );

					Log.i( TAG, "PaySuccess Thread:" + Thread.currentThread().getName() );
					if( LogToFile.SaveLogMark )
						LogToFile.Write( "PaySuccess handle Thread:" + Thread.currentThread().getName() );

					// Queued behind any earlier PaySuccess jobs; a second purchase's result is not
					// sent until the first one has been delivered.
					m_paySuccessExecutor.execute( new Runnable()
					{
						@Override
						public void run()
						{
							Log.i( TAG, "PaySuccess run unity activated: " + mUnityPlayer.isActivated() + " paymentActivityFinished:" + m_paymentActivityFinish );

							if( LogToFile.SaveLogMark )
								LogToFile.Write( "PaySuccess run unity activated: " + mUnityPlayer.isActivated() + " paymentActivityFinished:" + m_paymentActivityFinish );

							// Wait up to 100 seconds for the payment activity to finish
							for( int i = 0; (i < 100) && (!m_paymentActivityFinish); i++ )
							{
								// This runs on a worker thread, in message order, so the main thread
								// stays free to set the flag. It polls once a second, at most 100
								// times (about 100 s), and sends PaySuccess whether or not the flag
								// turned true.
								try
								{
									Thread.sleep( 1000 );
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}
							}

							if( LogToFile.SaveLogMark )
								LogToFile.Write( "PaySuccess run Thread:" + Thread.currentThread().getName() );

							// Example: Pay clears the flag at t=0, the consume result arrives at
							// t=2 s, and onActivityResult sets the flag at t=5 s; the worker sees
							// it on its next one-second poll and reaches this point at about t=6
							// s. The proxy's payment mark is reset before Unity hears of the
							// purchase.
							m_iabProxy.ResetPaymentMark();
							UnityPlayer.UnitySendMessage( "GameStart", "PaySuccess", json );

							// Left true after delivery so a later PaySuccess does not wait unless
							// a new Pay clears the flag again.
							m_paymentActivityFinish = true;
						}
					} );

					if( LogToFile.SaveLogMark )
						LogToFile.Write( "handleMessage: PaySuccess af" );
				}
			}
		};
	}

	/**
	 * Sends device, version and channel configuration to Unity.
	 */
	private void reInit()
	{
		// Get phone info.
		String machineID;
		String isEmulator;

		// The telephony id is used only when WRITE_EXTERNAL_STORAGE is granted and isCellphone
		// returns false, and isEmulator is then "0". Every other case uses a fresh random UUID and
		// reports "1".
		if( ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED && !isCellphone( this ) )
		{
			machineID = getDeviceId( this );
			isEmulator = "0";
			printdebugLog( TAG, "DeviceId" + machineID );
		}
		else
		{
			// getDeviceUUID makes a new random value on each call, so this id differs from one
			// Init to the next.
			machineID = getDeviceUUID( this );
			isEmulator = "1";
			printdebugLog( TAG, "UUID" + machineID );
		}

		PackageInfo packInfo = null;
		PackageManager manager = getPackageManager();
		try
		{
			// Flag 0 asks for the basic package info only; a lookup failure is only printed, and
			// m_versionName keeps its old value.
			packInfo = manager.getPackageInfo( getPackageName(), 0 );
			m_versionName = packInfo.versionName;
			printinfoLog( TAG, "VersionName : " + packInfo.versionName );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}

		JSONObject json;
		try
		{
			// Every value except deviceId, isEmulator and versionName comes from string resources,
			// so a build's configuration is changed through resources rather than code.
			json = new JSONObject();
			json.put( "deviceId", machineID );
			json.put( "channel_id", getString( R.string.channel_id ) );
			json.put( "isEmulator", isEmulator );
			json.put( "versionName", m_versionName );
			json.put( "platform_type", getString( R.string.platform_type ) );
			json.put( "payment_type", getString( R.string.payment_type ) );
			json.put( "asset_url", getString( R.string.Asset_url ) );
			json.put( "url", getString( R.string.url ) );
			json.put( "log", getString( R.string.log ) );
			json.put( "login_3rd", getString( R.string.login_3rd ) );
			json.put( "platform_type_3rd", getString( R.string.platform_type_3rd ) );
			json.put( "payment_type_3rd", getString( R.string.payment_type_3rd ) );
			json.put( "adjust", getString( R.string.adjust ) );
			json.put( "adjust_appid", getString( R.string.adjust_appid ) );
			json.put( "adjust_guideid", getString( R.string.adjust_guideid ) );
			json.put( "adjust_payid", getString( R.string.adjust_payid ) );
			json.put( "adjust_regid", getString( R.string.adjust_regid ) );
			json.put( "adjust_levelid", getString( R.string.adjust_levelid ) );
			// Logged only when m_Debug is set.
			printdebugLog( TAG, "UUID" + json.toString() );
			UnityPlayer.UnitySendMessage( "GameStart", "ReInit", json.toString() );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * function : called sdk certified
	 */
	public void sdkLogin( String Message )
	{
		// get time now for double click event
		if( m_Backpressed + TIME_INTERVAL > System.currentTimeMillis() )
		{
			// Example: a first call at t=10000 stores 10000; a call at 10300 gives 10500 > 10300,
			// so SdkLogin is true and the time is kept; a call at 10600 gives 10500 > 10600, which
			// is false, and starts a new window.
			SdkLogin = true;
		}
		else
		{
			SdkLogin = false;
		}

		Log.i( TAG, "### Start Login ### SDKLogin : " + SdkLogin );

		// the first tap event
		if( !SdkLogin )
		{
			m_Backpressed = System.currentTimeMillis();
		}

		// signin with google play services
		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				googleplaySignInLogin();
			}
		} );

	}

	/**
	 * function : called sdk exit
	 */
	public void sdkLogout( String Message )
	{
		Log.i( TAG, "SDK Logout" );

		// Sign-out runs on the UI thread; Unity gets Logout from the completion listener in
		// googleplaySignInLogout.
		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				googleplaySignInLogout();
			}
		} );
	}

	/**
	 * function : called sdk game followed payment
	 */
	public void Pay( String Message )
	{
		if( LogToFile.SaveLogMark )
			LogToFile.Write( "Pay111:" +Message );

		try
		{
			// All ten keys are required. A missing key makes getString throw a JSONException,
			// which is caught below, so no payment screen opens.
			JSONObject json = new JSONObject( Message );
			// common
			String orderid = json.getString( "oid" );
			// productDesc and extInfo are final so the UI-thread runnable can pass them to the
			// proxy as the product and its extra data.
			final String extInfo = json.getString( "ei" );
			String roleName = json.getString( "rc" );
			String roleLevel = json.getString( "mu" );
			String productCount = json.getString( "vc" );
			final String productDesc = json.getString( "pd" );
			String productPrice = json.getString( "pid" );
			String productName = json.getString( "pn" );
			String serverId = json.getString( "url" );
			String giftId = json.getString( "gid" );

			this.runOnUiThread( new Runnable()
			{

				@Override
				public void run()
				{
					Log.i( TAG, "pay iab proxy start" );
					boolean result = m_iabProxy.Pay( productDesc, UnityPlayerActivity.this, extInfo );
					// A true return marks the payment screen as open. A PaySuccess arriving
					// meanwhile then waits on the PaySuccess worker thread until onActivityResult
					// sets the flag back.
					m_paymentActivityFinish = !result;

				}
			} );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * function : set the role data server to API
	 */
	public void setRoleData( String serverId, String roleID, String roleName, String roleLevel, String userVip, String gateRank, String roleLevelUpTime )
	{
		m_roleID = roleID;
		// Integer.parseInt throws NumberFormatException on a non-numeric level, and m_roleID is
		// already updated by then.
		m_roleLevel = Integer.parseInt( roleLevel );
		m_roleName = roleName;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		// Unity is shut down before the activity's own teardown, and the billing proxy is released
		// last.
		mUnityPlayer.quit();
		super.onDestroy();
		m_iabProxy.Destroy();
	}

	// Pause Unity
	@Override
	protected void onPause()
	{
		super.onPause();

		// The activity pauses first, then Unity.
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override
	protected void onResume()
	{
		super.onResume();

		// The activity resumes first, then Unity.
		mUnityPlayer.resume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		printinfoLog( TAG, "### on back pressed ###" );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		// Passes the new configuration on so Unity can respond to orientation or screen changes.
		mUnityPlayer.configurationChanged( newConfig );

	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Payment results are handled by the IAB proxy
		if ((m_iabProxy != null) && (requestCode == IABProxy.RC_REQUEST))
		{
			// A true return means the proxy consumed the result, so the default handling is
			// skipped.
			if (m_iabProxy.HandleActivityResult(requestCode, resultCode, data))
			{
					// Back from the payment screen; the pending PaySuccess message may now go through
					m_paymentActivityFinish = true;
			}
			else
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		// Every result also reaches the sign-in handler, which ignores any request code other than
		// RC_SIGN_IN.
		this.handleGoogleplayActivityResult( requestCode, data );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );

		mUnityPlayer.windowFocusChanged( hasFocus );
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		// Only ACTION_MULTIPLE events go straight to Unity; down and up events pass through normal
		// dispatch to onKeyDown and onKeyUp.
		if( event.getAction() == KeyEvent.ACTION_MULTIPLE )
		{
			return mUnityPlayer.injectEvent( event );
		}
		return super.dispatchKeyEvent( event );
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		// Every key-up goes to Unity, and the activity's own key-up handling is not called.
		return mUnityPlayer.injectEvent( event );
	}

	@SuppressLint("ShowToast")
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// The back key sends Unity an Exit message, then the key goes on to the default key-down
		// handling.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			printinfoLog( TAG, "*** Back Button Pressed ***" );
			UnityPlayer.UnitySendMessage( "GameStart", "Exit", "" );
		}

		return super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		return mUnityPlayer.injectEvent( event );
	}

	@Override
	public boolean onGenericMotionEvent( MotionEvent event )
	{
		return mUnityPlayer.injectEvent( event );
	}

	/**
	 * Returns true only when READ_PHONE_STATE is granted and the telephony device id equals the
	 * literal below; a missing permission or a null id gives false.
	 */
	public static boolean isCellphone( Context context )
	{
		if( ActivityCompat.checkSelfPermission( context, Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED )
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
			String device_id = tm.getDeviceId();

			if( device_id != null && device_id.equals( "000000000000000" ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * get the device ID.
	 */
	public static String getDeviceId( Context context )
	{
		// Returns an empty string when READ_PHONE_STATE is not granted; otherwise it returns
		// whatever TelephonyManager gives, which may be null.
		if( ActivityCompat.checkSelfPermission( context, Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED )
		{
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
			return telephonyManager.getDeviceId();
		}

		return "";
	}

	public static String getDeviceUUID( Context context )
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * @param Type upload data type name
	 */
	private int getUploadDataType( String Type )
	{
		// Case-sensitive match: for example "LevelUp" gives 4 and "levelup" gives 0. A null Type
		// throws NullPointerException.
		if( Type.equals( "CreateRole" ) )
		{
			return TYPE_CREATE_ROLE;
		}
		else if( Type.equals( "EnterServer" ) )
		{
			return TYPE_ENTER_GAME;
		}
		else if( Type.equals( "LevelUp" ) )
		{
			return TYPE_LEVEL_UP;
		}
		else if( Type.equals( "ExitGame" ) )
		{
			return TYPE_EXIT_GAME;
		}

		return 0;
	}

	private void checkNewUserCreated( ArrayList<Long> uidList )
	{
		// Needs at least two ids. If the last two differ, User_Created is cleared; for example [5,
		// 7] clears it, while [5, 5] or a single id leaves it as it is.
		if( uidList.size() > 1 )
		{
			Long id1 = uidList.get( uidList.size() - 1 );
			Long id2 = uidList.get( uidList.size() - 2 );

			// The last two ids differ
			if( id1 == null ? id2 != null : !id1.equals( id2 ) )
			{
				User_Created = false;
			}
		}
	}

	public void RestartApp( String Message )
	{
		Log.e( TAG, "RestartApp" );
		// The service gets the package name and a Delayed extra of 500 ms before this process is
		// killed; nothing after killProcess runs.
		Intent intentService = new Intent( this.getApplicationContext(), KillSelfService.class );
		intentService.putExtra( "PackageName", this.getApplicationContext().getPackageName() );
		intentService.putExtra( "Delayed", 500L );
		this.getApplicationContext().startService( intentService );
		android.os.Process.killProcess( android.os.Process.myPid() );
	}

	public static void printinfoLog( String tag, String msg )
	{
		// Static so it can be used from the static helpers as well; it logs nothing unless m_Debug
		// is set.
		if( m_Debug )
		{
			Log.i( tag, msg );
		}
	}

	public static void printdebugLog( String tag, String msg )
	{
		if( m_Debug )
		{
			Log.d( tag, msg );
		}
	}

	@Override
	public void IABResult_SetupHandler( boolean success )
	{
	}

	@Override
	public void IABResult_QueryInventoryHandler( boolean success )
	{
	}

	@Override
	public void IABResult_PurchaseHandler( boolean success )
	{		
	}

	@Override
	public void IABResult_ConsumeAsync( boolean success, String json )
	{
		Log.i( TAG, "IABResult_ConsumeAsync: " + json );

		LogToFile.Write( "IABResult_ConsumeAsync success" );
		
		// Posts the JSON to mHandler whatever the value of success, moving the PaySuccess handling
		// onto the main thread.
		Message msg = Message.obtain();
		msg.arg1 = TASK_PAYSUCCESS_ID;
		msg.obj = json;
		mHandler.sendMessage( msg );
	}

	private void googleplaySignInInit()
	{
		Log.i( TAG, "googleplaySignInInit: " );

		// Asks for the email and an ID token for the client id in resources; that token is what
		// handleSignInResult forwards to Unity.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN ).requestEmail().requestIdToken( getString( R.string.google_client_id ) ).build();

		m_googleSignInClient = GoogleSignIn.getClient( this, gso );
		// enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
		// requires a FragmentActivity. A connection failure is only logged.
		m_googleApiClient = new GoogleApiClient.Builder( this ).enableAutoManage( this, new GoogleApiClient.OnConnectionFailedListener()
		{

			@Override
			public void onConnectionFailed( @NonNull ConnectionResult connectionResult )
			{
				Log.e( TAG, "onConnectionFailed: " + connectionResult.getErrorMessage() );
			}
		} ).addApi( Auth.GOOGLE_SIGN_IN_API, gso ).build();

		// Runs once at startup; its outcome is only logged and does not change m_isGoogleSignedIn
		// or notify Unity.
		googleplaySilentSignInCheck();
	}

	public boolean isSignedIn()
	{
		// Checks the account cached by Google Sign-In, not m_isGoogleSignedIn.
		return GoogleSignIn.getLastSignedInAccount( this ) != null;
	}

	public void googleplaySilentSignInCheck()
	{
		Log.i( TAG, "googleplaySilentSignInCheck: " );

		m_googleSignInClient.silentSignIn().addOnCompleteListener( this, new OnCompleteListener<GoogleSignInAccount>()
		{

			@Override
			public void onComplete( @NonNull Task<GoogleSignInAccount> task )
			{
				Log.i( TAG, "googleplaySilentSignInCheck onComplete: " );

				if( task.isSuccessful() )
				{
					Log.i( TAG, "googleplaySilentSignInCheck onComplete:  success" );

				}
				else
				{
					Log.i( TAG, "googleplaySilentSignInCheck onComplete:  failed" );
				}
			}
		} );
	}

	private void googleplaySignInLogin()
	{
		Log.i( TAG, "googleplaySignInLogin: " );

		Intent signInIntent = m_googleSignInClient.getSignInIntent();
		// The result comes back through onActivityResult to handleGoogleplayActivityResult.
		startActivityForResult( signInIntent, RC_SIGN_IN );
	}

	public void googleplaySignInLogout()
	{
		Log.i( TAG, "googleplaySignInLogout: " );

		m_googleSignInClient.signOut().addOnCompleteListener( this, new OnCompleteListener<Void>()
		{

			@Override
			public void onComplete( @NonNull Task<Void> task )
			{
				Log.i( TAG, "googleplaySignInLogout onComplete: " + task.toString() );
				if( task.isSuccessful() )
				{
					Log.i( TAG, "googleplaySignInLogout onComplete: success" );
				}
				else
				{
					Log.i( TAG, "googleplaySignInLogout onComplete: failed" );
				}

				// The flag is cleared and Unity gets Logout whether the sign-out succeeded or
				// failed.
				m_isGoogleSignedIn = false;

				UnityPlayer.UnitySendMessage( "GameStart", "Logout", "" );
			}
		} );
	}

	public void googleplayRevokeAccess()
	{
		Log.i( TAG, "googleplayRevokeAccess: " );

		// The outcome is only logged; neither the sign-in flag nor Unity is updated.
		m_googleSignInClient.revokeAccess().addOnCompleteListener( this, new OnCompleteListener<Void>()
		{

			@Override
			public void onComplete( @NonNull Task<Void> task )
			{
				Log.i( TAG, "googleplayRevokeAccess onComplete: " + task.toString() );
			}
		} );
	}

	public void googleplayGetAccountInfo()
	{
		GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount( this );
		if( acct != null )
		{
			String personName = acct.getDisplayName();
			String personGivenName = acct.getGivenName();
			String personFamilyName = acct.getFamilyName();
			String personEmail = acct.getEmail();
			String personId = acct.getId();
			Uri personPhoto = acct.getPhotoUrl();
		}
	}

	private void handleGoogleplayActivityResult( int requestCode, Intent data )
	{
		Log.i( TAG, "handleGoogleplayActivityResult: code:" + requestCode );

		if( requestCode == RC_SIGN_IN )
		{
			if( m_isGoogleSignedIn )
			{
				Log.i( TAG, "handleGoogleplayActivityResult: already Signed in" );
			}
			else
			{
				// The intent data comes from onActivityResult.
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent( data );
				handleSignInResult( task );
			}

		}
	}

	private void handleSignInResult( Task<GoogleSignInAccount> completedTask )
	{
		Log.i( TAG, "handleSignInResult: " );

		try
		{
			// getResult throws ApiException when sign-in failed; the catch below then only prints
			// it, so the flag stays false and Unity gets no message.
			GoogleSignInAccount account = completedTask.getResult( ApiException.class );
			Log.e( TAG, "handleSignInResult: id:" + account.getId() );

			m_isGoogleSignedIn = true;

			JSONObject json = new JSONObject();
			// Unity receives the ID token requested in googleplaySignInInit together with the
			// account id.
			json.put( "token", account.getIdToken() );
			json.put( "user_id", account.getId() );

			Log.i( TAG, "SignIn Result Thread:" + Thread.currentThread().getName() );

			UnityPlayer.UnitySendMessage( "GameStart", "LoginSuccess", json.toString() );
		}
		catch( ApiException e )
		{
			e.printStackTrace();
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
	}

	public void FinishTransaction(String itemName)
	{
		
	}
}
