// Stand-in for the Facebook SDK's AppLinkData (sign-in and ad service): a deferred app link exists only when a test set one.
package com.facebook.applinks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {
	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private static AppLinkData deferred;
	private final String promotionCode;

	private AppLinkData(String promotionCode) {
		this.promotionCode = promotionCode;
	}

	/** Tests only: the deferred app link waiting for this install, with its promotion code. */
	public static void setDeferredPromotionCode(String promotionCode) {
		deferred = new AppLinkData(promotionCode);
	}

	/** Answers once on the main looper with the waiting link (then gone), or null when there is none. */
	public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
		final AppLinkData link = deferred;
		deferred = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.onDeferredAppLinkDataFetched(link);
			}
		});
	}

	public String getPromotionCode() {
		return promotionCode;
	}
}
