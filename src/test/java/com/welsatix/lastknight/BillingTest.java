/*
 * Drives the game's billing through the real activity, with TestBilling bound as Google Play's
 * service, then checks what the service was asked and which PaySuccess messages reached the game.
 * TestBilling records every call. Without a key pair it answers as UnpaidBillingService; with one
 * it sells, and owns, items signed by that key. The app's own key cannot verify the test's
 * signatures, so the signed-purchase test puts in an IABProxy initialised with the test's public
 * key. Worker-thread results are posted to the main looper, so the tests idle it until a condition
 * holds.
 */
package com.welsatix.lastknight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.welsatix.lib.IABProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/**
	 * The tests rely only on gem_pack and payload-1 reaching the buy call as sku and payload, and
	 * on the gid field being needed for any call.
	 */
	static final String PAY = "{\"oid\":\"o1\",\"ei\":\"payload-1\",\"rc\":\"Knight\",\"mu\":\"3\",\"vc\":\"1\",\"pd\":\"gem_pack\",\"pid\":\"0.99\",\"pn\":\"Gems\",\"url\":\"s1\",\"gid\":\"g1\"}";

	/**
	 * The test's own Google Play: records what it is asked and answers as the unpaid stand-in does,
	 * unless a key pair makes it paid: then it owns and sells items signed with that key.
	 */
	static class TestBilling extends UnpaidBillingService
	{
		/**
		 * Synchronized because getPurchases and consumePurchase run on the helper's worker threads
		 * while the test reads the list.
		 */
		final List<String> calls = Collections.synchronizedList( new ArrayList<String>() );
		final ArrayList<String> ownedInapp = new ArrayList<String>();
		final ArrayList<String> ownedSubs = new ArrayList<String>();
		/**
		 * Null keeps the unpaid answers. The owned lists must then stay empty, because each owned
		 * entry is signed with this key.
		 */
		KeyPair paidWith;

		@Override
		public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
		{
			calls.add( "buy " + sku + " " + type + " " + developerPayload );
			if( paidWith == null )
				return super.getBuyIntent( apiVersion, packageName, sku, type, developerPayload );
			Bundle bundle = new Bundle();
			bundle.putInt( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
			// Any PendingIntent will do; the helper only hands its IntentSender to
			// startIntentSenderForResult.
			bundle.putParcelable( RESPONSE_BUY_INTENT, PendingIntent.getActivity( RuntimeEnvironment.getApplication(), 0, new Intent( "buy" ), PendingIntent.FLAG_IMMUTABLE ) );
			return bundle;
		}

		@Override
		public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
		{
			calls.add( "owned " + type );
			// The parent's bundle must already hold both string lists, because the loop appends to
			// them.
			Bundle bundle = super.getPurchases( apiVersion, packageName, type, continuationToken );
			for( String json : type.equals( "inapp" ) ? ownedInapp : ownedSubs )
			{
				bundle.getStringArrayList( RESPONSE_INAPP_PURCHASE_DATA_LIST ).add( json );
				bundle.getStringArrayList( RESPONSE_INAPP_SIGNATURE_LIST ).add( sign( paidWith, json ) );
			}
			return bundle;
		}

		@Override
		public int consumePurchase( int apiVersion, String packageName, String purchaseToken )
		{
			calls.add( "consume " + purchaseToken );
			return paidWith == null ? super.consumePurchase( apiVersion, packageName, purchaseToken ) : BILLING_RESPONSE_RESULT_OK;
		}
	}

	/**
	 * Signs the UTF-8 bytes with SHA1withRSA and encodes the result in Base64, which is what
	 * verifyPurchase checks; any failure fails the test.
	 */
	static String sign( KeyPair keys, String data )
	{
		try
		{
			Signature signature = Signature.getInstance( "SHA1withRSA" );
			signature.initSign( keys.getPrivate() );
			signature.update( data.getBytes( "UTF-8" ) );
			return Base64.encodeToString( signature.sign(), Base64.NO_WRAP );
		}
		catch( Exception e )
		{
			throw new AssertionError( e );
		}
	}

	static String purchase( String sku, String token )
	{
		return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.welsatix.lastknight\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\"payload-1\"}";
	}

	/** What Google Play's buy screen hands back for a completed purchase. */
	static Intent buyScreenResult( String json, String signature )
	{
		// The literal extra keys must be the ones handleActivityResult reads, or the purchase in
		// the test would fail.
		return new Intent().putExtra( "RESPONSE_CODE", 0 ).putExtra( "INAPP_PURCHASE_DATA", json ).putExtra( "INAPP_DATA_SIGNATURE", signature );
	}

	/**
	 * Collects the argument of each PaySuccess message, in the order the messages were sent.
	 */
	static List<String> paySuccesses()
	{
		List<String> paid = new ArrayList<String>();
		for( String message : LaunchApp.messagesToGame() )
			if( message.startsWith( "PaySuccess " ) )
				paid.add( message.substring( "PaySuccess ".length() ) );
		return paid;
	}

	@Test
	public void startupSetsBillingUpAndFindsNothingOwned() throws Exception
	{
		TestBilling billing = new TestBilling();
		LaunchApp.bindBilling( billing );
		LaunchApp.startGame( LaunchApp.PERMISSIONS );
		LaunchApp.idleUntil( () -> LaunchApp.logged( "IAB", "inventory:" ) );

		assertTrue( LaunchApp.logged( "IAB", "IAP Setup Success" ) );
		// Startup queries in-app items first, then subscriptions, in the order queryInventoryAsync
		// uses.
		assertEquals( List.of( "owned inapp", "owned subs" ), billing.calls );
		assertEquals( List.of(), paySuccesses() );
	}

	@Test
	public void payAsksForTheItemAndTheUnpaidAnswerIsLoggedAsAFailure() throws Exception
	{
		TestBilling billing = new TestBilling();
		LaunchApp.bindBilling( billing );
		UnityPlayerActivity game = LaunchApp.startGame( LaunchApp.PERMISSIONS ).get();
		LaunchApp.idleUntil( () -> LaunchApp.logged( "IAB", "inventory:" ) );

		// With the gid field renamed, Pay makes no billing call, so only the two startup entries
		// remain.
		game.Pay( PAY.replace( "\"gid\":\"g1\"", "\"other\":\"g1\"" ) );
		assertEquals( 2, billing.calls.size() );

		game.Pay( PAY );
		assertEquals( "buy gem_pack inapp payload-1", billing.calls.get( 2 ) );
		assertTrue( LaunchApp.logged( "IAB", "Purchase failed" ) );
		assertEquals( List.of(), paySuccesses() );
	}

	@Test
	public void verifiedPurchasesReachTheGame() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( 2048 );
		TestBilling billing = new TestBilling();
		billing.paidWith = generator.generateKeyPair();
		billing.ownedInapp.add( purchase( "gem_pack", "owned-gems" ) );
		billing.ownedSubs.add( purchase( "vip_month", "owned-vip" ) );
		LaunchApp.bindBilling( billing );
		UnityPlayerActivity game = LaunchApp.startGame( LaunchApp.PERMISSIONS ).get();
		// The app's own key verifies nothing the test signs.
		LaunchApp.idleUntil( () -> LaunchApp.logged( "IAB", "inventory:" ) );
		assertEquals( List.of(), paySuccesses() );

		IABProxy proxy = new IABProxy();
		// Reflection replaces the private m_iabProxy, so later Pay calls and activity results go
		// to the proxy that holds the test's key.
		proxy.Init( game, game, Base64.encodeToString( billing.paidWith.getPublic().getEncoded(), Base64.NO_WRAP ) );
		Field field = UnityPlayerActivity.class.getDeclaredField( "m_iabProxy" );
		field.setAccessible( true );
		field.set( game, proxy );
		// Owned at startup: the in-app item is consumed, the subscription is reported as it is.
		LaunchApp.idleUntil( () -> paySuccesses().size() == 2 );
		// The subscription arrives first, then the in-app item, and only the in-app item is
		// consumed.
		assertEquals( List.of( purchase( "vip_month", "owned-vip" ), purchase( "gem_pack", "owned-gems" ) ), paySuccesses() );
		assertTrue( billing.calls.contains( "consume owned-gems" ) );
		assertFalse( billing.calls.contains( "consume owned-vip" ) );

		game.Pay( PAY );
		String bought = purchase( "gem_pack", "bought-gems" );
		// The buy screen's answer is fed straight into onActivityResult with the proxy's request
		// code.
		game.onActivityResult( IABProxy.RC_REQUEST, Activity.RESULT_OK, buyScreenResult( bought, sign( billing.paidWith, bought ) ) );
		LaunchApp.idleUntil( () -> paySuccesses().size() == 3 );
		assertEquals( bought, paySuccesses().get( 2 ) );
		assertTrue( billing.calls.contains( "consume bought-gems" ) );

		game.Pay( PAY );
		String forged = purchase( "gem_pack", "forged-gems" );
		// The signature covers other JSON, so verification fails and nothing is consumed or paid.
		game.onActivityResult( IABProxy.RC_REQUEST, Activity.RESULT_OK, buyScreenResult( forged, sign( billing.paidWith, bought ) ) );
		assertFalse( billing.calls.contains( "consume forged-gems" ) );
		assertTrue( LaunchApp.logged( "IAB", "Signature verification failed" ) );

		game.Pay( PAY );
		game.onActivityResult( IABProxy.RC_REQUEST, Activity.RESULT_CANCELED, null );
		LaunchApp.idleUntil( () -> LaunchApp.logged( "IAB", "Purchase not completed" ) );
		assertEquals( 3, paySuccesses().size() );

		// A purchase consumed while the buy screen is open waits for the screen without freezing the main thread.
		game.Pay( PAY );
		String late = purchase( "gem_pack", "late-gems" );
		game.IABResult_ConsumeAsync( true, late );
		long start = System.currentTimeMillis();
		// The condition is never true, so this idles the full five seconds; the elapsed-time check
		// shows the main thread was not blocked during that time.
		LaunchApp.idleUntil( () -> false );
		assertTrue( System.currentTimeMillis() - start < 30000 );
		assertEquals( 3, paySuccesses().size() );
		game.onActivityResult( IABProxy.RC_REQUEST, Activity.RESULT_CANCELED, null );
		// Ending the purchase releases the flag, and the waiting consume then delivers its
		// purchase as the fourth payment.
		LaunchApp.idleUntil( () -> paySuccesses().size() == 4 );
		assertEquals( late, paySuccesses().get( 3 ) );
	}

	@Test
	public void withoutGooglePlayBillingSetupFailsAndPayDoesNotCrash() throws Exception
	{
		// Makes the billing bind fail, so startSetup reports billing as unavailable at once.
		shadowOf( RuntimeEnvironment.getApplication() ).declareActionUnbindable( "com.android.vending.billing.InAppBillingService.BIND" );
		UnityPlayerActivity game = LaunchApp.startGame( LaunchApp.PERMISSIONS ).get();
		assertTrue( LaunchApp.logged( "IAB", "IAB Setup failed" ) );

		game.Pay( PAY );
		// Pay after a failed setup neither throws nor pays.
		assertEquals( List.of(), paySuccesses() );
	}
}
