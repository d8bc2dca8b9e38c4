/*
 * Wraps the billing service's binder calls behind listener callbacks. startSetup must run first:
 * until its connection callback stores the binder, the query, purchase and consume calls throw
 * IllegalStateException from checkSetupDone. Each of those claims mAsyncOperation through
 * flagStartAsync before any work. Queries and consumption make their binder calls on a new thread
 * and return through postResult, which clears the claim on the main thread just before the
 * listener runs. A purchase keeps the claim while the buy screen is open, from launchPurchaseFlow
 * until handleActivityResult, so the host activity must forward its results there.
 */
package com.android.iab.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (API version 3): binds the Play billing service, lists what is owned,
 * starts purchases and consumes them. A purchase counts only when its signature verifies against
 * the publisher's public key. The inventory query and consumption run on a worker thread; every
 * listener is called on the main thread. One asynchronous operation runs at a time: the purchase
 * flow holds it until handleActivityResult.
 */
public class IabHelper
{
	/**
	 * Negative codes for failures the helper detects itself; IabResult counts them, like any code
	 * but the service's OK, as failures.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Item types sent to the service and stored in each Purchase; the inventory query asks for
	 * both, while purchases use only inapp.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * API version sent on every service call; at setup, isBillingSupported checks this version for
	 * in-app items.
	 */
	static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Thrown when an asynchronous operation starts while another one is still running. */
	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	Context mContext;
	/**
	 * Base64 X.509-encoded RSA public key; verifyPurchase decodes it again on every call.
	 */
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Binder proxy, set by the connection callback and cleared on disconnect or dispose; null
	 * means not set up.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so postResult delivers listener calls on the main thread whichever
	 * thread finished the work.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Name of the running asynchronous operation, or null when none runs.
	 */
	String mAsyncOperation;
	/**
	 * Together with mPurchaseListener, this marks a purchase that is waiting for its activity
	 * result.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context is kept, so the service binding and package-name lookups don't
		// hold on to the caller's activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

	/** Binds Google Play's billing service and checks that it supports in-app billing. */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The connection callback arrives later on the main thread; until it does, mService stays
		// null.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					// Setup succeeds only if the service answers OK for in-app items at
					// API_VERSION; a binder failure reaches the same listener as
					// IABHELPER_REMOTE_EXCEPTION.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Later operations throw in checkSetupDone until a new connection callback stores
				// a binder.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package limits the bind to the Play Store app's service.
		serviceIntent.setPackage("com.android.vending");
		// When the bind fails, no callback will come, so the listener is told at once, and the
		// connection is dropped so that dispose does not unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IInAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	/** Unbinds the billing service. */
	public void dispose() throws IabAsyncInProgressException
	{
		if (mAsyncOperation != null)
			throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " is in progress.");

		// mServiceConn is null if setup never ran or its bind failed; then there is nothing to
		// unbind.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Lists the owned in-app items and subscriptions whose signatures verify. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		// The setup check runs before the flag is claimed, so a helper that isn't set up throws
		// without leaving a claim. The worker uses the captured binder, not the field.
		final IInAppBillingService service = checkSetupDone();
		flagStartAsync("queryInventory");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Inventory inv = new Inventory();
				// Subscriptions are queried only after the in-app query returns OK. Otherwise that
				// failure code becomes the result, and inv may already hold in-app purchases added
				// before the failure.
				int response = queryPurchases(service, inv, ITEM_TYPE_INAPP);
				if (response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
					response = queryPurchases(service, inv, ITEM_TYPE_SUBS);

				final IabResult result = new IabResult(response, "Inventory query");
				// The listener gets inv even when the result is a failure.
				postResult(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the billing service for a buy intent for the in-app item sku, with extraData as the
	 * developer payload, and starts it for result with requestCode. When the service refuses, the
	 * listener gets the failure at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		// Unlike query and consume, the buy intent is requested on the calling thread.
		IInAppBillingService service = checkSetupDone();
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try
		{
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.RESPONSE_BUY_INTENT);
				// Request code and listener are stored before the screen starts. Returning below
				// keeps the flag claimed until handleActivityResult.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		}
		catch (IntentSender.SendIntentException e)
		{
			// Clearing the listener stops a stray result with the same request code from being
			// taken for this purchase.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent for " + sku);
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while buying " + sku);
		}
		// Every failure path releases the flag before the listener runs, so the listener may start
		// another operation at once; here it is called synchronously on the caller's thread.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Handles the result of the purchase flow. Returns false for any request code but the one the
	 * flow was started with; otherwise the purchase listener gets the outcome.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For another request code, or when no purchase is pending, this returns false and the
		// flag stays claimed, so the activity handles the result itself.
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;

		// Listener and flag are released before the outcome is decided, so each path below ends
		// the purchase exactly once.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		// Missing data gives IABHELPER_BAD_RESPONSE; extras without a response code count as OK.
		int response = (data == null) ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		// A result code other than RESULT_OK turns an OK response into USER_CANCELED, so a
		// cancelled screen never reads as success. A response that is already non-OK keeps its own
		// code.
		if (resultCode != Activity.RESULT_OK && response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
			response = IInAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED;
		if (response != IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
			return true;
		}

		String purchaseData = data.getStringExtra(IInAppBillingService.RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(IInAppBillingService.RESPONSE_INAPP_SIGNATURE);
		// verifyPurchase returns false on any exception, so null purchase data or a null signature
		// ends here as a verification failure.
		if (!verifyPurchase(purchaseData, signature))
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
			return true;
		}

		try
		{
			// The purchase is typed inapp because launchPurchaseFlow buys only in-app items.
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful"), new Purchase(ITEM_TYPE_INAPP, purchaseData));
		}
		catch (JSONException e)
		{
			// A correctly signed but unparsable JSON still fails, with IABHELPER_BAD_RESPONSE.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
		}
		return true;
	}

	/** Consumes the purchase by its token, so that the item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		final IInAppBillingService service = checkSetupDone();
		flagStartAsync("consume");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int response;
				try
				{
					response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}

				// The listener gets the same purchase back, whether or not the consume succeeded.
				final IabResult result = new IabResult(response, "Consume of " + purchase.getSku());
				postResult(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Fills inv with one item type and returns the service's response code, or a helper code on a
	 * binder or JSON failure.
	 */
	int queryPurchases(IInAppBillingService service, Inventory inv, String itemType)
	{
		try
		{
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
			int response = getResponseCode(owned);
			if (response != IInAppBillingService.BILLING_RESPONSE_RESULT_OK)
				return response;

			ArrayList<String> purchases = owned.getStringArrayList(IInAppBillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.RESPONSE_INAPP_SIGNATURE_LIST);
			// Purchase data and signatures are paired by index. A purchase whose signature fails
			// is logged and left out instead of failing the whole query.
			for (int i = 0; i < purchases.size(); i++)
			{
				if (verifyPurchase(purchases.get(i), signatures.get(i)))
					inv.addPurchase(new Purchase(itemType, purchases.get(i)));
				else
					Log.w(TAG, "Owned purchase with a bad signature skipped: " + purchases.get(i));
			}
			return response;
		}
		catch (RemoteException e)
		{
			return IABHELPER_REMOTE_EXCEPTION;
		}
		catch (JSONException e)
		{
			// A JSON failure ends the whole query but keeps the purchases already added to inv.
			return IABHELPER_BAD_RESPONSE;
		}
	}

	/** True when signature is the Base64 SHA1withRSA signature of signedData under the public key. */
	boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// Any exception, from a malformed key, a malformed or null signature or null data, is
			// logged below and counts as not verified.
			byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			// The signature covers the exact UTF-8 bytes of the JSON as received, so it is checked
			// on that string before any parsing.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}

	int getResponseCode(Bundle b)
	{
		Object o = (b == null) ? null : b.get(IInAppBillingService.RESPONSE_CODE);
		// A null bundle or a missing code counts as OK. Any Number is accepted, so a code stored
		// as a long or as an int reads the same.
		return (o == null) ? IInAppBillingService.BILLING_RESPONSE_RESULT_OK : ((Number)o).intValue();
	}

	IInAppBillingService checkSetupDone()
	{
		// IllegalStateException is unchecked, unlike the flag's exception, and is thrown before
		// any flag is claimed.
		if (mService == null)
			throw new IllegalStateException("IAB helper is not set up.");
		return mService;
	}

	void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		// Example: starting consume while launchPurchaseFlow holds the flag throws "Can't start
		// consume because launchPurchaseFlow is in progress."
		if (mAsyncOperation != null)
			throw new IabAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	void flagEndAsync()
	{
		logDebug("Ending async operation: " + mAsyncOperation);
		// Clears the flag unconditionally, so a call with nothing running does no harm.
		mAsyncOperation = null;
	}

	/** Ends the running operation on the main thread, then calls its listener there. */
	void postResult(final Runnable listenerCall)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The flag is cleared first, so the listener can start its next operation, such as
				// consuming what a query found, without IabAsyncInProgressException.
				flagEndAsync();
				listenerCall.run();
			}
		});
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
