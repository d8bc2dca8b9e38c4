package com.android.iab.utils;

import com.android.vending.billing.IInAppBillingService;

/**
 * The outcome of an in-app billing operation: the billing service's response code (or one of
 * IabHelper's own negative codes) and a message that names it.
 */
public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IInAppBillingService.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + getMessage(); }
}
