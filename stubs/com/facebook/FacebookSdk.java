// Stand-in for the Facebook SDK's FacebookSdk (sign-in and ad service); works offline, no Facebook servers.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	/** Nothing to set up: the stand-in keeps its state in memory. */
	public static void sdkInitialize(Context context) {
	}
}
