/*
 * Shows a web page from the configured user domain inside the app for account actions such as
 * registration, password recovery, password change and account upgrade. onCreate picks the page
 * from the launching intent's "Action" extra, adds login and device parameters to the URL and
 * passes it to OpenWebView. OpenWebView sets up the WebView, installs the JavaScript bridges and
 * sets a client that keeps same-host links inside the view. Back closes the page with
 * RESULT_CANCELED, and the WebView's state is saved and restored when the activity is recreated.
 */
package com.lornevio.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.module.GMDialog;
import com.lornevio.sdk.module.GMWebView;

public class GMUserActivity extends Activity {
	private Context mContext;
	private GMWebView webView;
	/**
	 * Copied from the launching intent's "Action" extra, which picks the page path in onCreate and
	 * is switched on again in onKeyDown. Every launch must carry this extra, because a switch on a
	 * null String throws NullPointerException.
	 */
	private String Action; //操作指定
	/**
	 * Created in onCreate and dismissed in onStop; nothing in this class shows it.
	 */
	private GMDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext =this;
		setContentView(Res.getLayoutResIDByName(mContext, "activity_gmuser"));
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // On recreation the WebView's back/forward history is restored from the bundle written by
        // onSaveInstanceState. OpenWebView then looks up the same view by id and configures it.
        if (savedInstanceState!=null){
            webView = (GMWebView) findViewById(Res.getIdResIDByName(mContext, "webView"));
            webView.restoreState(savedInstanceState);
            Log.i("GMLog","restore state");
        }
		//AppsFlyer 登入
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
		dialog=new GMDialog(mContext);
		Intent it =getIntent();
		GMUsersManage userManage =new GMUsersManage(mContext);
		this.Action =it.getStringExtra("Action");
		String _userkey = userManage.getLoginUserKey();
		String _Lang = getResources().getConfiguration().locale.getLanguage();
		String _GameId =GMStatic.getGameId();
		if ( _Lang ==null) { _Lang = "cht"; }
		String _url ="";
		// Unknown actions and "Main" fall to the default /Main page; GMWecomeActivity launches
		// this screen with "Main".
		switch (Action)
		{
			case "Reg":
				_url =String.format("%s/reg",GMStatic.getGMConfig().getAppUserDomain());
				break;
			case "FindPW":
				_url =String.format("%s/findpw",GMStatic.getGMConfig().getAppUserDomain());
				break;
            case "ChangePW":
                _url =String.format("%s/ChangePW",GMStatic.getGMConfig().getAppUserDomain());
                break;
			case "upgradeUser":
				_url =String.format("%s/upgradeUser",GMStatic.getGMConfig().getAppUserDomain());
				break;
			default:
				_url =String.format("%s/Main",GMStatic.getGMConfig().getAppUserDomain());
				break;
		}
		// The formatted path has no query yet, so a "?" is added and every parameter below begins
		// with "&", giving e.g. <domain>/reg?&TypeId=1003&GameId=...
		if(_url.indexOf("?")==-1)
		{
			_url+="?";
		}
		_url+="&TypeId=1003";
		_url+="&GameId="+_GameId;
		_url+="&SystemId="+GMStatic.getGMConfig().getSystemId();
		_url+="&AdsId=0";
		_url+="&UserKey="+_userkey;
		_url+="&Lang="+_Lang;
		_url+="&ChannelId="+ GMStatic.getChannelId();
		_url+="&isHeader=0";
		// The millisecond timestamp makes each launch's URL distinct.
		_url+="&_t="+System.currentTimeMillis();//系統時間
		OpenWebView(_url);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// webView is already assigned by OpenWebView during onCreate, which runs before any state
		// save.
		webView.saveState(outState);
		Log.e("GMLog", "GMLog_ save state...");
	}
	/**
	 * Configures the view and loads Url: JavaScript is on, file access is off, and both bridges
	 * are added before the page loads.
	 */
	@JavascriptInterface
	@SuppressLint("SetJavaScriptEnabled")
	private void OpenWebView(final String Url) { // 開啟網頁
	    webView = (GMWebView)findViewById(Res.getIdResIDByName(mContext, "webView"));

	    webView.setWebViewClient(new WebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.requestFocusFromTouch();
	    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 支持内容重新布局
		webSettings.setAllowFileAccess(false);// 不允许访问文件
		webSettings.setSupportZoom(false);
		webSettings.setLoadWithOverviewMode(false);
	    // Pages reach native code through two JavaScript names: "Android" maps to
	    // AndroidJavaScript, built with this activity and the login request code, and
	    // "Android_self" maps to this activity. Only methods marked @JavascriptInterface are
	    // callable from the page.
	    AndroidJavaScript ajs =new AndroidJavaScript(this,webView,GMApp.GMLOGIN_RequestCode);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.addJavascriptInterface(ajs,"Android");
        webView.addJavascriptInterface(this, "Android_self");
	    webView.loadUrl(Url);
	    // This client replaces the plain WebViewClient set above.
	    webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // Links on the user domain's host stay in the view. Any other link goes to
	            // whatever app handles ACTION_VIEW, and if there is none it is only logged.
	            // Returning true in both branches stops the WebView from loading the link by
	            // itself.
	            if (isAppUserUrl(url)) {
	                view.loadUrl(url);
	            } else {
	                try {
	                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	                } catch (ActivityNotFoundException e) {
	                    Log.e("OpenWebView", "GMLog_ no handler for " + url);
	                }
	            }
	            return true;
	        }
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            Log.e("OpenWebView","web onPageStarted");
	            super.onPageStarted(view, url, favicon);
	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	            Log.e("OpenWebView","web onPageFinished");
	            super.onPageFinished(view, url);
	        }
	    });
	    Log.i("OpenWebView","GMLog_"+Url);    
	}
	/**
	 * True only for http or https URLs whose host equals the configured user domain's host,
	 * ignoring case; ports and paths are not compared. For example, an uppercase HTTPS link to the
	 * same host matches, while a mailto: link has no host and returns false; null also returns
	 * false.
	 */
	private static boolean isAppUserUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(GMStatic.getGMConfig().getAppUserDomain());
		String scheme = target.getScheme();
		String host = target.getHost();
		return host != null && base.getHost() != null
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& host.equalsIgnoreCase(base.getHost());
	}
	@Override
	protected void onDestroy() {
		if (webView!=null)
		{
			// The WebView's native resources are released before super.onDestroy. The null check
			// covers a destroy that comes before any view was assigned.
			webView.destroy();
		}
	 	super.onDestroy();
	}
	@Override 
	protected void onStop() {
		super.onStop();
		dialog.dismiss();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) // 捕捉手机按键方法
	{
		Log.i("Android onClick", "keyCode="+keyCode);
		// Back closes the page with RESULT_CANCELED and no data.
		if (keyCode == KeyEvent.KEYCODE_BACK){  //返回鍵
			Intent it =new Intent();
			it.putExtra("Action", "AgainLogin");
			switch (Action)
			{
				case "Reg":
					break;
				case "FindPW":
					break;
                case "ChangePW":
                    break;
			}
			setResult(RESULT_CANCELED, null);
			finish();
		} 
		// Returning false for every key leaves all keys to the default handling as well.
		return false;
	}

}
