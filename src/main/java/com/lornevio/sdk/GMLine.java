/*
 * Shares text through LINE's msg/text URI. It first checks that an app can handle the intent and
 * shows a not-installed dialog when none can.
 */
package com.lornevio.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lornevio.sdk.module.GMDialog;

/**
 * 分享文字到 LINE
 */
public class GMLine {
	private Context mContext;

	public GMLine(Context context) {
		mContext = context;
	}

	public void Share(String text) {
		// Uri.encode escapes the text for the path, e.g. a space becomes %20.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + Uri.encode(text)));
		if (intent.resolveActivity(mContext.getPackageManager()) == null) {
			new GMDialog(mContext).Task("LINE is not installed.");
			return;
		}
		mContext.startActivity(intent);
	}
}
