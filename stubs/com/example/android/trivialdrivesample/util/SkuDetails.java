// Stand-in for the Google Play billing helper's SkuDetails: the store's entry for one queried sku.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
	private final String mSku;

	public SkuDetails(String sku) {
		mSku = sku;
	}
}
