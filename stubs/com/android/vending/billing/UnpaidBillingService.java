package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's billing service, which is not rebuilt here. The start and the tests
 * bind it in Robolectric as Google Play's. It answers unpaid: billing is supported, nothing is
 * owned, every buy request comes back cancelled by the user and there is nothing to consume.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub
{
	private static final String TAG = "BillingStandIn";

	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		Log.i( TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type );
		return BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		Log.i( TAG, "getBuyIntent " + sku + " " + type + " payload " + developerPayload );
		Bundle bundle = new Bundle();
		bundle.putInt( RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED );
		return bundle;
	}

	@Override
	public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		Log.i( TAG, "getPurchases " + type );
		Bundle bundle = new Bundle();
		bundle.putInt( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK );
		bundle.putStringArrayList( RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<String>() );
		bundle.putStringArrayList( RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<String>() );
		return bundle;
	}

	@Override
	public int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		Log.i( TAG, "consumePurchase " + purchaseToken );
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
