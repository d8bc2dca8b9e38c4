package com.android.iab.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that Google Play reports as owned, in-app items and subscriptions together.
 */
public class Inventory
{
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) { mPurchases.add(p); }

	public List<Purchase> getAllPurchasePub() { return new ArrayList<Purchase>(mPurchases); }
}
