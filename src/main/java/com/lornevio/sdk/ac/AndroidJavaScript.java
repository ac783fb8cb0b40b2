/*
 * Exposes methods that a web page calls through the WebView JavaScript bridge, and each one ends
 * the hosting Activity with a result. RegisterDone and AgainLogin return RESULT_OK with the
 * credentials, and AgainLogin also tags Action. CloseView returns RESULT_CANCELED with no data.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lornevio.sdk.module.GMWebView;

//账户页面的 "Android" JS 接口：页面通知注册完成、关闭、重新登录，结果交回呼叫者
public class AndroidJavaScript {
	private Activity mActivity;
	private int RequestCode;

	// webView：挂载本接口的页面（页面由 Activity 管理，这里不需要操作它）
	public AndroidJavaScript(Activity activity, GMWebView webView, int requestCode) {
		this.mActivity = activity;
		this.RequestCode = requestCode;
	}

	//注册完成：带回账号密码，呼叫者用它登录
	@JavascriptInterface
	public void RegisterDone(String UserName, String Password) {
		Intent it = new Intent();
		it.putExtra("UserName", UserName);
		it.putExtra("Password", Password);
		Close(Activity.RESULT_OK, it);
	}

	//页面要求关闭
	@JavascriptInterface
	public void CloseView() {
		Close(Activity.RESULT_CANCELED, null);
	}

	//账号变更（改密码、升级、切换）后重新登录
	@JavascriptInterface
	public void AgainLogin(String UserName, String Password) {
		Intent it = new Intent();
		it.putExtra("Action", "AgainLogin");
		it.putExtra("UserName", UserName);
		it.putExtra("Password", Password);
		Close(Activity.RESULT_OK, it);
	}

	// JS 接口在后台线程被调用，回到主线程结束页面
	private void Close(final int resultCode, final Intent data) {
		// Only result intents carry the RequestCode, so a cancel returns no extras at all.
		if (data != null) {
			data.putExtra("RequestCode", RequestCode);
		}
		Log.i("AndroidJavaScript", "GMLog_ close, resultCode=" + resultCode);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// setResult must come before finish, or the caller does not receive it.
				mActivity.setResult(resultCode, data);
				mActivity.finish();
			}
		});
	}
}
