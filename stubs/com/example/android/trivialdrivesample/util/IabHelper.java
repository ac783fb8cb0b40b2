// Stand-in for the Google Play in-app billing helper (IabHelper): a store that answers unpaid unless a test set the sku paid.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	// The store's state, shared like the store app: skus whose next purchase is paid, purchases owned until consumed.
	private static final Set<String> sPaid = new HashSet<String>();
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebug = false;
	private boolean mDisposed = false;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** The stand-in store signs no purchase, so the key is not used. */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Test only: the user pays the next purchase of sku (else the store answers user canceled). */
	public static void setPaid(String sku) {
		sPaid.add(sku);
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	/**
	 * The public helper binds to the Play billing service here and reports a failure when billing
	 * is unavailable. This stub always answers OK on the next main-looper turn.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener, final List<String> skus) {
		post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				for (String sku : skus) {
					inv.mSkuMap.put(sku, new SkuDetails(sku));
				}
				inv.mPurchaseMap.putAll(sOwned);
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Purchase owned = sOwned.get(purchase.getSku());
				if (owned != null && owned.getOrderId().equals(purchase.getOrderId())) {
					sOwned.remove(purchase.getSku());
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
				} else {
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
				}
			}
		});
	}

	/**
	 * Opens the store's purchase screen for the activity (any thread). The screen answers at once on the main looper
	 * through the activity's own onActivityResult(requestCode, ...), which must pass it to handleActivityResult.
	 */
	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		// The public helper throws IllegalStateException when setup has not finished or another
		// async operation is running, and it opens the Play purchase screen through an intent
		// sender. This stub checks neither and calls the activity's onActivityResult by
		// reflection.
		post(new Runnable() {
			public void run() {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				Intent data = new Intent();
				int resultCode = Activity.RESULT_OK;
				try {
					if (sOwned.containsKey(sku)) {
						data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
					} else if (!sPaid.remove(sku)) {
						resultCode = Activity.RESULT_CANCELED;
						data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
					} else {
						JSONObject o = new JSONObject();
						o.put("orderId", "GPA." + UUID.randomUUID());
						o.put("packageName", act.getPackageName());
						o.put("productId", sku);
						o.put("purchaseTime", System.currentTimeMillis());
						o.put("purchaseState", 0);
						o.put("developerPayload", extraData);
						o.put("purchaseToken", UUID.randomUUID().toString());
						sOwned.put(sku, new Purchase(o.toString()));
						data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
						data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, o.toString());
					}
					logDebug("Purchase of " + sku + " answered " + data.getIntExtra(RESPONSE_CODE, -1));
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(act, requestCode, resultCode, data);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Returns false when the result is not the purchase screen's answer to this helper; its RESPONSE_CODE decides. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Here a null data intent counts as user canceled, where the public helper reports a bad
		// response. This stub also ignores resultCode and verifies no signature.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
			} catch (JSONException e) {
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success" : "Purchase failed"), purchase);
		return true;
	}

	public void dispose() {
		mDisposed = true;
		mPurchaseListener = null;
	}

	private void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					r.run();
				}
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebug) {
			Log.d("IabHelper", msg);
		}
	}
}
