package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the contract of Google Play's in-app billing service (API version 3), which is not
 * rebuilt here: only the calls that com.android.iab.utils.IabHelper makes, with the response codes
 * and bundle keys they exchange. Stub.asInterface serves a Binder in this process.
 */
public interface IInAppBillingService extends IInterface
{
	int BILLING_RESPONSE_RESULT_OK = 0;
	int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	String RESPONSE_CODE = "RESPONSE_CODE";
	String RESPONSE_BUY_INTENT = "BUY_INTENT";
	String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	int isBillingSupported( int apiVersion, String packageName, String type ) throws RemoteException;

	Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) throws RemoteException;

	Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) throws RemoteException;

	int consumePurchase( int apiVersion, String packageName, String purchaseToken ) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		public static IInAppBillingService asInterface( IBinder obj )
		{
			return obj == null ? null : (IInAppBillingService)obj.queryLocalInterface( DESCRIPTOR );
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
