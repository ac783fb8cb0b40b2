// Stand-in for the Google Play billing helper's Inventory: queried skus and the purchases owned, not yet consumed.
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
