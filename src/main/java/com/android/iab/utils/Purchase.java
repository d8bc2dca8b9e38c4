/*
 * Parses the signed purchase JSON once, in the constructor, into fields that the getters read, and
 * keeps the exact string in mOriginalJson.
 */
package com.android.iab.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app billing purchase: its item type ("inapp" or "subs") and the purchase JSON that Google
 * Play signed.
 */
public class Purchase
{
	String mItemType;
	String mOrderId;
	String mPackageName;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Malformed JSON throws JSONException to the caller. optString turns each missing field
		// into an empty string, so these fields are never null.
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }

	@Override
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
