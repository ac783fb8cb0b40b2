/*
 * Shows a full-screen WebView for the URL passed in the launching Intent under the key URL. Links
 * followed inside the page stay in the same view. However the screen closes, finish returns
 * RESULT_OK with the caller's RequestCode echoed back, which defaults to 0.
 */
package com.lornevio.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lornevio.base.Res;
import com.lornevio.sdk.module.GMWebView;

//SDK内的网页界面：载入 Intent 的 URL，关闭时把 RequestCode 回传给呼叫者
public class GMOpenViewActivity extends Activity {
	private Context mContext;
	private GMWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(Res.getLayoutResIDByName(mContext, "activity_gmuser"));
		// Stretches the window to fill the screen, whatever size the layout or theme would give
		// it.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		OpenWebView(getIntent().getStringExtra("URL"));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void OpenWebView(String Url) {
		// The layout must contain a GMWebView with the id webView, or the cast or the calls after
		// it fail.
		webView = (GMWebView) findViewById(Res.getIdResIDByName(mContext, "webView"));
		webView.requestFocusFromTouch();
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setSupportZoom(false);
		// 页面内的跳转在当前WebView中加载
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(Url);
		Log.i("OpenWebView", "GMLog_" + Url);
	}

	// 关闭按钮与返回键都经过这里
	@Override
	public void finish() {
		Intent it = new Intent();
		it.putExtra("RequestCode", getIntent().getIntExtra("RequestCode", 0));
		setResult(RESULT_OK, it);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// destroy releases the WebView when the activity goes away; the null check covers a
			// create that failed before the view was found.
			webView.destroy();
		}
		super.onDestroy();
	}
}
