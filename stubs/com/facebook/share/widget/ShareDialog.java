// Stand-in for the Facebook SDK's ShareDialog (sign-in and ad service): the share screen answers with a post id in its result intent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	private static final int REQUEST_CODE = 0xface + 1;
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					callback.onError(new FacebookException("Facebook share failed"));
				}
				return true;
			}
		});
	}

	/** Starts the share screen; it answers through CallbackManager.onActivityResult. */
	public void show(ShareLinkContent content) {
		Intent intent = new Intent("com.facebook.SHARE");
		intent.putExtra("link", String.valueOf(content.getContentUrl()));
		intent.putExtra("quote", content.getQuote());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
