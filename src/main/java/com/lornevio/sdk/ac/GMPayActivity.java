/*
 * Hosts a payment web page in a WebView and links it to native payment flows. The page calls back
 * through the JavaScript object "Android": OpenView opens a URL in GMOpenViewActivity, ClosePay
 * reports the outcome to GMApp.gmPayResult and finishes, OpenGooglePlay chains IabHelper setup,
 * inventory query, server order creation and the purchase flow, and OpenTokeAppPay creates an
 * order and passes it to GMComm_TokenApp. OrderSN is shared state: order-creation successes
 * overwrite it, and the purchase check, server callbacks and the page scripts read it. Results
 * from launched activities come back through onActivityResult, routed by request code.
 */
package com.lornevio.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMComm_TokenApp;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.module.GMDialog;
import com.lornevio.sdk.module.GMWebView;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;

public class GMPayActivity extends Activity {
	private Context mContext;
	private GMWebView webView;
	private GMDialog dialog;
	private GMData gmdata;
	private GMAPI gmapi;
	/**
	 * Order number from the most recent server order; starts empty and is also what the developer
	 * payload of a Google Play purchase is checked against.
	 */
	private String OrderSN="";
	/**
	 * Static, so every instance shares it; JSSetCheckStatus and JSResetPay post their WebView
	 * calls through it.
	 */
	private static Handler mHandler = new Handler();  


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name at runtime, so "activity_gmpay" and "webView"
		// must exist in the app's resources.
		setContentView(Res.getLayoutResIDByName(mContext, "activity_gmpay"));
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// Restores WebView history saved by onSaveInstanceState; OpenWebView below still loads the
		// pay URL afterwards.
		if ( null != savedInstanceState) {
			webView = (GMWebView) findViewById(Res.getIdResIDByName(mContext, "webView"));
			webView.restoreState(savedInstanceState);
			Log.i("GMLog", "restore state");
		}
		// AppsFlyer
		AppsFlyerLib.getInstance().sendDeepLinkData(this);
		// These must exist before OpenWebView, because the page callbacks and the WebView client
		// use dialog and gmapi as soon as the page runs.
		dialog = new GMDialog(mContext);
		gmdata = new GMData(mContext);
		gmapi=new GMAPI(mContext);
		// Core
		OpenWebView(gmapi.BuildPayUrl());
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Relies on webView having been assigned in onCreate through OpenWebView.
		webView.saveState(outState);
		Log.e("GMLog","GMLog_ save state...");
	}
    
	@SuppressLint("SetJavaScriptEnabled")
	private void OpenWebView(String Url) {
		webView = (GMWebView) findViewById(Res.getIdResIDByName(mContext, "webView"));
		// Placeholder client; it is replaced by the custom client set after loadUrl.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocusFromTouch();
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		// Cached copies are used whenever present, even if stale; the network is used only on a
		// cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setAllowFileAccess(false);
		webSettings.setSupportZoom(false);
		webSettings.setLoadWithOverviewMode(false);
		// 注册js交互
		webView.addJavascriptInterface(this, "Android");
		webView.loadUrl(Url);
		Log.i("openwebview","GMLog_ " + Url);

		/**
		 * 页面内的跳转在当前WebView中加载，微信支付链接交给系统处理。
		 * */
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean Result =true;
				// Links with this scheme go to the system as ACTION_VIEW so an installed handler
				// app opens them; Result stays true, so the WebView itself does not load the URL.
				if (url.startsWith("weixin://wappay"))
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
				else
				{
					// Other URLs load in this same WebView, and the method returns the base
					// client's default result.
					view.loadUrl(url);
					Result= super.shouldOverrideUrlLoading(view, url);
				}
				return Result;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides any loading dialog once each page finishes.
				dialog.dismiss();
			}
		});

	}
	
	//重新被调起
	private void JSSetCheckStatus(String ordersn)
	{
		if(ordersn!=""){
			OrderSN=ordersn;
		}
		// OrderSN is read when the runnable runs, not when it is posted; for example, after
		// OrderSN is set to "A1", the page evaluates apppay.setcheckstatus('A1').
		mHandler.post(new Runnable() {  
            public void run() {  
            	webView.loadUrl("javascript:apppay.setcheckstatus('"+OrderSN+"');");
            }  
        }); 
	}
	
	//重置
	private void JSResetPay(String ordersn)
	{
		if(ordersn!=""){
			OrderSN=ordersn;
		}
		// Same pattern as JSSetCheckStatus, but it calls the page's resetpay function.
		mHandler.post(new Runnable() {  
            public void run() {  
            	webView.loadUrl("javascript:apppay.resetpay('"+OrderSN+"');");
            }  
        });  
	}
	
	@JavascriptInterface
	public void OpenView(String Url) {
		Intent ref = new Intent();
		ref.putExtra("URL", Url);
		ref.putExtra("RequestCode", GMApp.GMPAY_RequestCode);
		ref.setClass(mContext, GMOpenViewActivity.class);
		startActivityForResult(ref, GMApp.GMPAY_RequestCode);
	}
	
	@JavascriptInterface
	public void ClosePay(int Result,String OrderSN) {
		if(Result==0)
		{
			gmapi.GMPayment_Result(OrderSN);
			GMApp.gmPayResult.OnSuccess(OrderSN);
		}
		else
		{
			GMApp.gmPayResult.OnError("fail");
		}
		GMPayActivity.this.finish();
	}
	
	// 谷歌支付
	private IabHelper mIabHelper;
	/**
	 * Runs after billing setup. If the query fails or the SKU has no details, it shows a message
	 * and stops. Otherwise it consumes any unconsumed purchase of the same SKU, then creates a
	 * server order. Its number becomes the developer payload of launchPurchaseFlow so that
	 * mPurchaseFinishedListener can match the purchase to this order.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			dialog.dismiss();
			if (result.isFailure()) 
			{
				Log.i("Google支付", "GMLog_查询商品信息失败");
				dialog.Task(getResources().getString( Res.getStringResIDByName(mContext,"query_inventory")) + result);
				
				return;
			}
			else
			{
				SkuDetails Item = inventory.getSkuDetails(GMStatic.getItemCode());
				if (Item == null) {
					dialog.Task(getResources().getString( Res.getStringResIDByName(mContext,"query_inventory")) + result);
					return;
				}
				
				// 如果存在已经购买但没有消耗的商品
				Purchase purchase = inventory.getPurchase(GMStatic.getItemCode());
				if (purchase != null) {
					Log.i("Google支付", "GMLog_查询到有相同的物品，开始进行消耗，OrderSN"+OrderSN+",DeveloperPayload="+purchase.getDeveloperPayload());
					// Consumption is asynchronous; order creation below does not wait for it.
					mIabHelper.consumeAsync(
							inventory.getPurchase(purchase
									.getSku()),
							mConsumeFinishedListener);
				}
				Log.i("Google支付", "查询商品成功,GM平台开始下单");
				dialog.LoadShow(getString( Res.getStringResIDByName(mContext,"Paying")));
				gmapi.GMPay_CreateOrder(GMAPI.GMPayTypeId.CT_Google手機支付, "", new GMAPI.APIResult()
				{
					@Override
					public void OnSuccess(Object Data) {
						dialog.dismiss();
						OrderSN=Data.toString();
						Log.i("Google支付", "GMLog_GM平台下单成功");
						// The purchase flow is started from a new thread, using the OrderSN just
						// stored.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Log.i("Google支付", "GMLog_GooglePlay开始购买");
								mIabHelper.launchPurchaseFlow((Activity) mContext, GMStatic.getItemCode(), GMApp.GMGoogplay_RequestCode, mPurchaseFinishedListener, OrderSN);
							}
						}).start();
					}

					@Override
					public void OnError(String Msg) {
						dialog.dismiss();
						dialog.Task(Msg);
					}
				});				
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Success is only logged; failure shows the consume_failure text followed by the
			// result.
			if (result.isSuccess()) {
				Log.i("Google支付", "GMLog_消耗成功");
			} else {
				// handle error
				Log.i("Google支付", "GMLog_消耗失败");
				dialog.Task( getString( Res.getStringResIDByName(mContext,"consume_failure")) + result);
			}
		}
	};
	
	/**
	 * On success it consumes the purchase and then requires the developer payload to equal
	 * OrderSN, stopping with a verification message if it differs. The server callback, with the
	 * Play order id and original JSON, runs only when the SKU equals the current item code. A
	 * different SKU ends here with no message. A server success closes the page through
	 * ClosePay(0, ...).
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,Purchase purchase) {
			if (result.isFailure()) 
			{
				dialog.Task( getString( Res.getStringResIDByName(mContext,"purchase_failure")));
				
			}
			else 
			{
				// 消耗已经购买的物品
				mIabHelper.consumeAsync(purchase,mConsumeFinishedListener);
				if (!OrderSN.equals(purchase.getDeveloperPayload())) 
				{// 订单号验证失败
					dialog.Task( getString( Res.getStringResIDByName(mContext,"purchase_failure_verify")));
					return;
				}
				if (purchase.getSku().equals(GMStatic.getItemCode())) 
				{
					dialog.LoadShow(getString( Res.getStringResIDByName(mContext,"GMPayCallback")));
					Log.i("Google支付", "GMLog_支付完成，GM平台进行结单操作");
					gmapi.GMPay_Callback(GMAPI.GMPayTypeId.CT_Google手機支付, OrderSN, purchase.getOrderId(), purchase.getOriginalJson(), new GMAPI.APIResult() {
						@Override
						public void OnSuccess(Object Data) {
							Log.i("Google支付", "GMLog_支付完成，提交回调数据到平台");
							dialog.Task( mContext.getString( Res.getStringResIDByName(mContext,"PaySuccess")));
							ClosePay(0,OrderSN);
						}

						@Override
						public void OnError(String Msg) {
							Log.i("Google支付", "GMLog_支付完成，GM平台结单失败，Msg=" + Msg);
							dialog.Task(Msg);
						}
					});
				} 
			}
		}
	};
	
	/**
	 * Token-app payment path. It needs a network connection, creates a server order with the same
	 * pay type id as Google Play, and then starts GMComm_TokenApp with the current item code and
	 * the new order number.
	 */
	@JavascriptInterface
	public void OpenTokeAppPay(String ItemCode)
	{
		// 判断是否有网络
		if (!Comm.checkNetworkState(mContext)) 
		{
			dialog.Task(getString( Res.getStringResIDByName(mContext,"NetworkError")));
			return;
		}
		if(ItemCode!=null&&!ItemCode.equals("")&&ItemCode.length()>0)
		{
			String isSelectPackage=GMStatic.getGMConfig().get("isSelectPackage");
			// The item code is replaced only when isSelectPackage is "1" and ItemCode is
			// non-empty. For example, "1" with "pack_60" sets the item code to pack_60; any other
			// config value keeps the existing code.
			if(isSelectPackage !=null&& !isSelectPackage.equals("") && isSelectPackage.equals("1")  )
			{
				GMStatic.setItemCode(ItemCode);
				Log.i("Google支付","GMLog_ItemCode重新赋值："+ItemCode);
			}
		}
		Log.i("令牌App支付","GMLog_ GM平台开始下单 ——令牌支付模式");
		dialog.LoadShow(getString( Res.getStringResIDByName(mContext,"Paying")));
		gmapi.GMPay_CreateOrder(GMAPI.GMPayTypeId.CT_Google手機支付, "", new GMAPI.APIResult()
		{
			@Override
			public void OnSuccess(Object Data) {
				dialog.dismiss();
				OrderSN=Data.toString();
				Log.i("令牌App支付", "GMLog_ GM平台下单成功 ——令牌支付模式");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Prepares a Looper on this new thread so the Handler below binds to it.
						// The single message then makes GMComm_TokenApp.Start run on this thread
						// once Looper.loop() begins processing the queue.
						Looper.prepare();
						Message message = new Message();
						// 用于存放线程要传递的参数

						Bundle bundle = new Bundle();
						Handler handler = new Handler() {
							@SuppressLint("HandlerLeak")
							@Override
							public void handleMessage(Message message) {
								super.handleMessage(message);
								new GMComm_TokenApp(mContext).Start(GMStatic.getItemCode(), OrderSN);
							}
						};
						message.setData(bundle);
						handler.sendMessage(message);
						Looper.loop();
						
					}
				}).start();
			}

			@Override
			public void OnError(String Msg) {
				dialog.dismiss();
				dialog.Task(Msg);
			}
		});
		
	}
	
	// 显示谷歌支付界面
	@JavascriptInterface
	public void OpenGooglePlay(String ItemCode) 
	{
		// 判断是否有网络
		if (!Comm.checkNetworkState(mContext)) 
		{
			dialog.Task(getString( Res.getStringResIDByName(mContext,"NetworkError")));
			return;
		}
		if(ItemCode!=null&&!ItemCode.equals("")&&ItemCode.length()>0)
		{
			String isSelectPackage=GMStatic.getGMConfig().get("isSelectPackage");
			if(isSelectPackage !=null&& !isSelectPackage.equals("") && isSelectPackage.equals("1")  )
			{
				GMStatic.setItemCode(ItemCode);
				Log.i("Google支付","GMLog_ItemCode重新赋值："+ItemCode);
			}
		}
		Log.i("Google支付", "GMLog_初始化");
		// Any earlier helper is disposed so that only one billing connection stays active at a
		// time.
		if(mIabHelper!=null)
		{
			mIabHelper.dispose();
		}
		// The public key comes from gmdata under "GooglePlayKey". Setup is asynchronous, and the
		// inventory query for the single current SKU starts only after setup succeeds.
		mIabHelper = new IabHelper(GMPayActivity.this,gmdata.get("GooglePlayKey"));
		mIabHelper.enableDebugLogging(true);
		// 启动连接，异步回调
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					dialog.Task(getString( Res.getStringResIDByName(mContext,"setup_isSuccess")) + result);
				} 
				else 
				{
					Log.i("Google支付", "GMLog_in-app biling成功,查询商品信息");
					dialog.LoadShow(getString( Res.getStringResIDByName(mContext,"Loading")));
					ArrayList<String> GooglePlayItemList = new ArrayList<String>();
					GooglePlayItemList.add(GMStatic.getItemCode());
					mIabHelper.queryInventoryAsync(mGotInventoryListener, GooglePlayItemList);
				}
			}
		});
	}

	// 接收SDK结果返回
		@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			 super.onActivityResult( requestCode, resultCode, data);
		    // 处理不同的request code
			switch (requestCode)
			{
				case GMComm_TokenApp.TokenApp_RequestCode:
					Log.i("Control", "GMLog_ 接受Ekiplay Pay回调，resultCode=" + resultCode);
					if (resultCode == RESULT_OK)
					{
						// When resultCode is RESULT_OK, data and its extras must be present. The
						// extras' OrderSN is only logged; the server callback uses the OrderSN
						// field.
						Bundle d = data.getExtras();
						String tempOrderSN = d.getString("OrderSN","");
						String ChannelOrderSN = d.getString("ChannelOrderSN","");
						String OriginalJson = d.getString("OriginalJson","");
						Log.i("令牌App支付", "GMLog_ 收到回调:"+tempOrderSN + "|" + ChannelOrderSN);
						gmapi.GMPay_Callback(GMAPI.GMPayTypeId.CT_Google手機支付, OrderSN, ChannelOrderSN, OriginalJson,new GMAPI.APIResult() {

							@Override
							public void OnSuccess(Object Data) {
								dialog.dismiss();
								Log.i("令牌App支付", "GMLog_ 支付完成，提交回调数据到平台");
								dialog.Task(mContext.getString(Res.getStringResIDByName(mContext,"PaySuccess")));
								ClosePay(0,OrderSN);
							}

							public void OnError(String Msg) {
								dialog.dismiss();
								Log.i("令牌App支付", "GMLog_ 支付完成，GM平台结单失败，Msg=" + Msg);
								dialog.Task(Msg);
							}
						});
					}
					else
					{
						// Any non-OK result from the token app is dropped without a message.
						return;
					}
					break;

				case GMApp.GMGoogplay_RequestCode: // google play支付界面
					// Passes the Play result to this activity's caller, then lets IabHelper parse
					// it. That parsing is what triggers mPurchaseFinishedListener.
					setResult(resultCode, data);
					if (mIabHelper != null) {
						if (!mIabHelper.handleActivityResult(requestCode,resultCode, data)) {
							// 如果onActivityResult没有被IAB处理
							Log.i("GooglePlay支付", "GMLog_进行回调");
							super.onActivityResult(requestCode, resultCode, data);
						}
						else
						{
							Log.i("GooglePlay支付","GMLog_onActivityResult结果已被IABUtil处理.");
						}
					}
					break;
			}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed on both stop and destroy, so it does not stay up after the
		// activity leaves the screen.
		dialog.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dialog.dismiss();
	}
}
