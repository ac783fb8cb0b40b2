/*
 * Runs a game client's login, payment, web-page, forced-update and crash-log flows against a
 * platform backend, sharing state through static fields and GMStatic. The constructor must run
 * first: it decodes a Base64 JSON key into stored settings, loads config, schedules the delayed
 * update and crash-log checks, and queues a login video download. Later calls write role and
 * server values into GMStatic, then start SDK activities with request codes on the host Activity
 * passed in as context. A Google Play purchase runs as a chain of callbacks: billing setup,
 * inventory query, platform order creation, purchase flow, payload check, consume, and closing the
 * order on the server.
 */
package com.lornevio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.GMEncrypt;
import com.lornevio.base.Res;
import com.lornevio.sdk.ac.GMGooglePayActivity;
import com.lornevio.sdk.ac.GMMainActivity;
import com.lornevio.sdk.ac.GMOpenViewActivity;
import com.lornevio.sdk.ac.GMPayActivity;
import com.lornevio.sdk.ac.GMUserActivity;
import com.lornevio.sdk.ac.GMWecomeActivity;
import com.lornevio.sdk.ac.PrivacyActivity;
import com.lornevio.sdk.module.CommomDialog;
import com.lornevio.sdk.module.GMDialog;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat") public class GMApp{
	/**
	 * Static, so each new instance replaces it for every instance; every launch casts it to
	 * Activity, so the context passed in must be an Activity.
	 */
	public static Context mContext;
	/**
	 * Platform order number from the most recent successful order creation; the purchase listener
	 * compares it with the purchase's developer payload.
	 */
	private static String OrderSN = "";
	private static GMDialog dialog;
	/**
	 * Set by the forced-update check, which runs 3 s after construction; the crash-log check,
	 * which runs 8 s after, skips the upload when this is 1.
	 */
	private static int isUpdateClient = 0;
	private File file;
	//GooglePlay支付
	public static IabHelper mIabHelper;
	String GooglePlayKey = "";
	/**
	 * Request codes passed to startActivityForResult, so the host's onActivityResult can tell
	 * which flow returned.
	 */
	public static final int GMLOGIN_RequestCode = 1000;
	public static final int GMRegister_RequestCode = 1001;
	public static final int GMPAY_RequestCode = 1002;
	public static final int GMUSERLIST__RequestCode = 1003;
	public static final int GMGoogplay_RequestCode = 1004;
	public static final int GMUSER_RequestCode = 10005;
	public static final int GMActivity_RequestCode = 1006;
	public static final int GMPrivacy_RequestCode = 1007;
	public static final int WechatPay_RequestCode = 1008;
	public static final int Channel_RequestCode = 1009;
	public static final int Orther_RequestCode = 10000;
	/**
	 * Callback from the latest GMPay call; ClosePay reports the final result into it.
	 */
	public static GMInterface.GMPayResult gmPayResult;

	private GMData gmdata;
	private GMAPI gmapi;

	public GMApp(Context context, String GMKey, String PackageType, String ChannelId) {
		GMStatic.mContext = context;
		CrashHandler ch = CrashHandler.getInstance();
		ch.init(context);
		this.mContext = context;

		gmdata = GMStatic.getGMData();
		gmapi = new GMAPI(context);
		dialog = new GMDialog(context);
		//基础参数初始化
		try {
			GMAppsflyer gmAppsflyer = new GMAppsflyer(GMStatic.mContext);
			//初始化配置
			String GMInit_Json = GMEncrypt.Base64Decoding(GMKey);
			JSONObject json = new JSONObject(GMInit_Json);
			Iterator ite = json.keys();
			while (ite.hasNext()){
				String key = ite.next().toString();
				gmdata.set(key,json.getString(key));
			}
			// A null or empty package type becomes "googleplay", which makes GMPay ask the server
			// for the payment mode.
			GMStatic.setPackageType(PackageType == null || PackageType.equals("") || PackageType.length() == 0 ? "googleplay" : PackageType);
			// GameId and ConfigURL are required; if either is missing, getString throws and every
			// later step in this block is skipped.
			GMStatic.setGameId(json.getString("GameId"));
			GMStatic.setChannelId(ChannelId);
			GMStatic.setConfigURL(json.getString("ConfigURL"));
			String wxappid = "";
			// WXAppId is optional and is stored as an empty string when it is absent.
			if(json.has("WXAppId")){
				wxappid = json.getString("WXAppId");
			}
			GMStatic.setWXAppId(wxappid);
			//获取配置
			GMStatic.getGMConfig().CheckVersion();
			//检查异常发送统计报告
			CheckCrashLog();
			gmapi.Analysis_AdWords("activation");
			//Facebook 第三方统计
			FacebookSdk.sdkInitialize(context.getApplicationContext());
			AppEventsLogger.activateApp(context);
			//检测是否有需要更新的版本
			CheckForcedUpdate();
			//下载登录视频
			GMDownload_LoginVideo();

		} catch (Exception e) {
			// Any failure in the block above only logs; the constructor still returns normally,
			// with whatever steps ran before the failure.
			Log.d("GMInit","GMLog_ Init Error:" + e.getMessage());
		}
	}

	//IP禁止访问银行判断
	private void IPPermit_Bank(){
		// When the server call succeeds, this shows a message, sends the user to the home screen
		// and exits the process; an error does nothing.
		gmapi.IPPermit(new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object Data) {
				dialog.Task(mContext.getString(Res.getStringResIDByName(mContext,"NotRunGame")));
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity)mContext).startActivity(intent);
				System.exit(0);
			}

			@Override
			public void OnError(String Msg) {

			}
		});
	}


	//下载登录视频
	private void GMDownload_LoginVideo() {
		String Login_videobgUrl = GMStatic.getGMConfig().getLogin_videobgUrl();
		// Runs only when the config supplies a non-empty video URL.
		if(Login_videobgUrl != null && !Login_videobgUrl.equals("") && Login_videobgUrl.length() > 0){
			//取链接中的文件名
			int i = Login_videobgUrl.lastIndexOf("/");
			String FileName = Login_videobgUrl.substring(i + 1,Login_videobgUrl.length());
			File file = new File("/sdcard/lornevio/" + FileName);
			// The download is queued only when the file is not already present, so later launches
			// do not download it again.
			if(!file.exists()){
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Login_videobgUrl));
				request.setDestinationInExternalPublicDir("/lornevio/", FileName);
				DownloadManager manager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				manager.enqueue(request);
			}
		}



	}

	//GM登录接口
	public void GMLogin(String Extra,String ServerId) {
		// These are stored before any screen opens, so the login activities can read them from
		// GMStatic.
		GMStatic.setServerId(ServerId);
		GMStatic.setExtra(Extra);
		GMUsersManage usersManage = new GMUsersManage(this.mContext);
		Map<String, String> user = usersManage.getCurrentLogin("");
		//检测是否有过登录纪录
		if (user != null && user.size() > 0 && user.get("LoginTime").length() > 0) {
			long LoginTime = Long.parseLong(user.get("LoginTime"));
			long now = System.currentTimeMillis();
			//检查登录是否过期
			if (LoginTime + GMStatic.getGMConfig().getLoginTimeout() * 1000L >= now) {
				gmapi = new GMAPI(mContext);
				//检测用户是否被封号或其他问题不能继续回归
				gmapi.GMUserStatus(user.get("UserKey"), new GMAPI.APIResult() {
					@Override
					public void OnSuccess(Object Data) {
						dialog.dismiss();
						GMStatic.isFirstLogin = false;
						Intent intent = new Intent();
						intent.putExtra("Action", "AgainLogin");
						intent.setClass(mContext, GMWecomeActivity.class);
						((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
					}

					@Override
					public void OnError(String Msg) {
						dialog.dismiss();
						GMStatic.isFirstLogin = true;
						Intent intent = new Intent();
						intent.setClass(mContext, GMMainActivity.class);
						((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
					}
				});
			} else {
				// An expired session falls back to the full login screen without asking the
				// server.
				Intent intent = new Intent();
				intent.setClass(mContext, GMMainActivity.class);
				((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(mContext, GMMainActivity.class);
			((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
		}
	}


	//GM isShowPrivacy
	public void GMShowPrivacy() {
		int ShowPrivacy = GMStatic.getGMConfig().getisShowPrivacy();
		// The privacy page opens only for a first-time login and only when the config flag equals
		// 1.
		if (GMStatic.isFirstLogin && ShowPrivacy == 1) {
			Intent intent = new Intent();
			intent.setClass(mContext, PrivacyActivity.class);
			((Activity) mContext).startActivityForResult(intent, GMPrivacy_RequestCode);
		}
	}

	//检查游客账号，提示升级
	public void CheckGuest(){
		GMUsersManage usersManage = new GMUsersManage(mContext);
		Map<String,String> user = usersManage.getCurrentLogin("");
		//如果没有登录过，则返回
		if(user == null || user.size() == 0){
			return;
		}
		//如果不是游客，则返回
		if(Long.parseLong(user.get("RegType")) != 1001L){
			return;
		}
		//游客升级提示，48小时内不会重复提示
		String GuestUpTipTime = gmdata.get("GuestUpTipTime_" + user.get("UserId"));
		// With no earlier prompt, the 48-hour window is counted from the login time, otherwise
		// from the last prompt. 172800000 ms is 48 × 3600 × 1000, so a prompt at T blocks another
		// until after T + 172,800,000 ms.
		if(GuestUpTipTime == null || GuestUpTipTime.equals("") || GuestUpTipTime.length() == 0){
			long LoginTime = Long.parseLong(user.get("LoginTime"));
			if(LoginTime + 172800000 >= System.currentTimeMillis()){
				return;
			}
		}else{
			if(Long.parseLong(GuestUpTipTime) + 172800000 >= System.currentTimeMillis()){
				return;
			}
		}
		// The timestamp is saved before the dialog shows, so closing it without confirming still
		// starts a new 48-hour wait.
		gmdata.set("GuestUpTipTime_" + user.get("UserId"),String.valueOf(System.currentTimeMillis()));
		new CommomDialog(mContext, Res.getResIDByName(mContext,"dialog","style"),mContext.getString(Res.getStringResIDByName(mContext,"guestuptip")),new CommomDialog.OnCloseListener() {
			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				// Only a confirm opens the upgrade screen; on cancel this listener takes no
				// action.
				if (confirm) {
					Intent intent = new Intent();
					intent.putExtra("Action", "upgradeUser");
					intent.setClass(mContext, GMUserActivity.class);
					((Activity) mContext).startActivityForResult(intent, GMLOGIN_RequestCode);
					dialog.dismiss();
				}
			}
		}).setTitle(mContext.getString(Res.getStringResIDByName(mContext,"dialogtitle"))).show();
	}


	//GM支付接口
	public void GMPay(final String ItemCode, String ServerId, String RoleId, String RoleName, int RoleLevel, String Extra, final GMInterface.GMPayResult gmPayResult_Result,int VipLv,long Exp,int Stage) {
		Log.i("GMStaticConfig",String.format("----GMLog_CP传入参数---- ItemCode=%s  ServerId=%s  RoleId=%s  RoleName=%s  RoleLevel=%s  Extra=%s  ",ItemCode,ServerId,RoleId,RoleName,RoleLevel,Extra));

		// Overwrites the static callback, so only the most recent GMPay caller receives the
		// result.
		gmPayResult = gmPayResult_Result;
		GMStatic.setItemCode(ItemCode);
		GMStatic.setRoleId(RoleId);
		GMStatic.setRoleName(RoleName);
		GMStatic.setRoleLevel(RoleLevel);
		GMStatic.setServerId(ServerId);
		GMStatic.setExtra(Extra);
		GMUsersManage user = new GMUsersManage(this.mContext);
		user.SaveRoleInfo(RoleName, RoleLevel);
		// Compared case-insensitively; only the googleplay package asks the server, while other
		// package types use the local config alone.
		if (GMStatic.getPackageType().toLowerCase().equals("googleplay")) {
			//从后台获取用户充值模式
			gmapi.GMPaymentMode(VipLv,Exp,Stage,new GMAPI.APIResult(){
				@Override
				public void OnSuccess(Object Data) {
					int PaymentMode = GMStatic.getGMConfig().getPaymentMode();

					//后台返回99时沿用本地配置
					if(Data != null && !Data.equals("")){
						int ServerPaymentMode = Integer.parseInt(Data.toString());
						if(ServerPaymentMode != 99){
							PaymentMode = ServerPaymentMode;
						}
					}
					Intent intent = new Intent();
					// 0 opens the third-party payment page, 1 starts Google Play billing directly,
					// and any other value opens the page that offers both.
					switch (PaymentMode){
						case 0: //第三方支付
							intent.setClass(mContext, GMPayActivity.class);
							((Activity)mContext).startActivityForResult(intent, GMPAY_RequestCode);
							break;
						case 1: //GooglePlay支付
							OpenGooglePlay();
							break;
						default: //第三方和GooglePlay支付
							intent.setClass(mContext, GMGooglePayActivity.class);
							((Activity)mContext).startActivityForResult(intent, GMPAY_RequestCode);
					}
				}
				// On error nothing is launched and gmPayResult is not called, so the caller
				// receives no result.
				@Override
				public void OnError(String Msg) {

				}
			});
		} else {
			int PaymentMode = GMStatic.getGMConfig().getPaymentMode();
			Intent intent = new Intent();
			switch (PaymentMode){
				case 0: //第三方支付
					intent.setClass(mContext, GMPayActivity.class);
					((Activity)mContext).startActivityForResult(intent, GMPAY_RequestCode);
					break;
				case 1: //GooglePlay支付
					OpenGooglePlay();
					break;
				default: //第三方和GooglePlay支付
					intent.setClass(mContext, GMGooglePayActivity.class);
					((Activity)mContext).startActivityForResult(intent, GMPAY_RequestCode);
			}
		}

	}

	//打开GM网站
	public void GMWebSite(String ServerId,String RoleId,String RoleName,int RoleLevel) {
		GMStatic.setRoleId(RoleId);
		GMStatic.setRoleName(RoleName);
		GMStatic.setRoleLevel(RoleLevel);
		GMStatic.setServerId(ServerId);

		//防止在线更新-更改链接，重新调用CheckUrl
		GMStatic.getGMConfig().CheckVersion();

		String Url = GMStatic.getGMConfig().getGMWebSiteURL();
		GMUsersManage gmUsersManage = new GMUsersManage(mContext);
        String UserKey = gmUsersManage.getLoginUserKey();
		//配置参数替换
		Map<String,String> Config = GMStatic.getGMConfig().getConfig();
		if (Config != null) {
			for (String key : Config.keySet()) {
				String s = "[" + key + "]";
				String v = Config.get(key);
				if (v == null) {
					v = "";
				}
				Url = Url.replace(s, v);
			}
		}
		//native参数替换
		GMData gmData = new GMData(mContext);
        Map<String,String> Data = gmData.getAll();
		if (Data != null) {
			for (String key : Data.keySet()) {
				String s = "[" + key + "]";
				String v = Data.get(key);
				if (v == null) {
					v = "";
				}
				Url = Url.replace(s, v);
			}
		}
		Url = Url.replace("[UserKey]",UserKey);
		Url = Url.replace("[RoleId]",RoleId);
		Url = Url.replace("[ServerId]",ServerId);
		Url = Url.replace("[RoleName]",RoleName);
		Url = Url.replace("[RoleLevel]", String.valueOf(RoleLevel));
		// Lang is the device locale's language code, such as "en".
		Url = Url.replace("[Lang]",mContext.getResources().getConfiguration().locale.getLanguage());

		//清除未替换的参数
		String[] kv = Url.split("&");
		for (String vv : kv) {
			int startIndex = vv.indexOf("[");
			int endIndex = vv.indexOf("]");
			if (startIndex > -1 && endIndex > -1) {
				String s = vv.substring(startIndex, endIndex + 1);
				Url = Url.replace(s, "");
			}
		}

		Intent intent = new Intent();
		intent.putExtra("URL", Url);
		// The request code is also sent as an extra, so the web activity can read it.
		intent.putExtra("RequestCode", GMActivity_RequestCode);
		intent.setClass(mContext, GMOpenViewActivity.class);
		((Activity) mContext).startActivityForResult(intent, GMActivity_RequestCode);

	}


	/**
	 * 打开GM活动页面
	 *
	 * @param EventId        活动Code
	 * @param ServerId,RoleName,Extra_Data //扩展参数
	 */
	@SuppressWarnings("null")
	public void GMActivity(String EventId, final String ServerId, final String RoleName, final Map<String, String> Extra_Data) {
		GMEvent gmEvent = new GMEvent(GMStatic.mContext);
		// The event is looked up by id, and its JSON arrives as a string in Callback.
		gmEvent.getEvent(EventId, new GMEvent.Listener() {
			@Override
			public void Callback(String Data) {
				if (Data != null && !Data.equals("") && Data.length() > 0) {
					try {
						JSONObject jsonObject = new JSONObject(Data);
						// optString returns "" when there is no "Url" field, so a missing URL
						// opens an empty address.
						String Url = jsonObject.optString("Url");
						//server native参数替换
						Url =   Url.replace("[ServerId]", ServerId);
						Url =  Url.replace("[RoleName]", RoleName);

						GMUsersManage usersManage = new GMUsersManage(mContext);
						String UserKey = usersManage.getLoginUserKey();
						Url = Url.replace("[UserKey]", UserKey);
						//Extra native参数替换
						if (Extra_Data != null) {
							for (String key : Extra_Data.keySet()) {
								String s = "[" + key + "]";
								String v = Extra_Data.get(key);
								if (v == null) {
									v = "";
								}
								Url = Url.replace(s, v);
							}
						}
						//配置native参数替换
						GMData gmData = new GMData(mContext);
						Map<String, String> configData = gmData.getAll();
						if (configData != null) {
							for (String key : configData.keySet()) {
								String s = "[" + key + "]";
								String v = configData.get(key);
								if (v == null) {
									v = "";
								}
								Url = Url.replace(s, v);
							}
						}
						Map<String,String> Config = GMStatic.getGMConfig().getConfig();
						if (Config != null) {
							for (String key : Config.keySet()) {
								String s = "[" + key + "]";
								String v = Config.get(key);
								if (v == null) {
									v = "";
								}
								Url = Url.replace(s, v);
							}
						}

						// This strips leftover placeholders the same way as GMWebSite, one bracket
						// pair per '&' segment.
						String[] kv = Url.split("&");
						for (String vv : kv) {
							int startIndex = vv.indexOf("[");
							int endIndex = vv.indexOf("]");
							if (startIndex > -1 && endIndex > -1) {
								String s = vv.substring(startIndex, endIndex + 1);
								Url = Url.replace(s, "");
							}
						}
						OpenWebView(Url);
					} catch (Exception e) {
						// Malformed JSON or any other failure in building the URL shows a generic
						// message instead of opening a page.
						Log.e("GMActivity", "GMLog_" + e.getMessage() + ",JSON=" + Data);
						dialog.Task("json data error");
					}
				} else {
					dialog.Task("have not data");
				}
			}
		});
	}

	//打开GM账户管理
	public void OpenUserManage() {
		Intent intent = new Intent();
		intent.putExtra("Action", "Main");
		intent.setClass(mContext, GMUserActivity.class);
		((Activity) mContext).startActivityForResult(intent, Orther_RequestCode);
	}

	//在APP内打开WebUrl
	public void OpenWebView(String Url) {
		Intent intent = new Intent();
		intent.putExtra("URL", Url);
		intent.setClass(mContext, GMOpenViewActivity.class);
		((Activity) mContext).startActivityForResult(intent, Orther_RequestCode);
	}

	/**
	 * 打开GooglePlay支付
	 */

	private void OpenGooglePlay() {
		// Without a network connection, this stops before billing setup and shows the network
		// error.
		if (!Comm.checkNetworkState(mContext)) {
			dialog.Task(mContext.getString(Res.getStringResIDByName(mContext,"NetworkError")));
			return;
		}
		Log.i("Google支付", "GMLog_初始化");
		// A new helper replaces the static one on each purchase; its key comes from gmdata, where
		// the constructor stored the decoded settings.
		mIabHelper = new IabHelper(mContext, gmdata.get("GooglePlayKey"));
		mIabHelper.enableDebugLogging(true);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					dialog.Task(mContext.getString(Res.getStringResIDByName(mContext,"setup_isSuccess")) + result);
					return;
				} else {
					Log.i("Google支付", "GMLog_in-app biling成功,查询商品信息");
					dialog.LoadShow(mContext.getString(Res.getStringResIDByName(mContext,"Loading")));
					ArrayList<String> GooglePlayItemList = new ArrayList<String>();
					// Only the current item code is queried, so the inventory holds details and
					// purchases for just that SKU.
					GooglePlayItemList.add(GMStatic.getItemCode());
					mIabHelper.queryInventoryAsync(mGotInventoryListener, GooglePlayItemList);
					return;
				}
			}
		});
	}

	/**
	 * 查询完成执行
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@SuppressWarnings("unused")
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Dismisses the loading dialog shown after setup, whatever the query result.
			dialog.dismiss();
			// 没有商品、请检查
			if (result.isFailure()) {
				Log.i("Google支付", "GMLog_查询商品信息失败");
				dialog.Task(mContext.getResources().getString(Res.getStringResIDByName(mContext,"query_inventory")) + result);
			} else {
				SkuDetails skuDetails = inventory.getSkuDetails(GMStatic.getItemCode());
				// Missing SKU details means the store has no such product, so no order is created.
				if (skuDetails == null) {
					// 没有商品、请检查
					dialog.Task(mContext.getResources().getString(Res.getStringResIDByName(mContext,"query_inventory")) + result);
				} else {
					// 查询是否有相同ItemId
					Purchase purchase = inventory.getPurchase(GMStatic.getItemCode());
					// An owned, unconsumed purchase of the same SKU is consumed first, because it
					// would block buying it again. Consuming runs asynchronously, and order
					// creation starts without waiting for it.
					if (purchase != null) {
						Log.i("Google支付", "GMLog_查询到有相同的物品，开始进行消耗，OrderSN" + OrderSN + ",DeveloperPayload=" + purchase.getDeveloperPayload());
						// 消耗商品
						mIabHelper.consumeAsync(inventory.getPurchase(purchase.getSku()), mConsumeFinishedListener);
					}
					Log.i("Google支付", "查询商品成功,GM平台开始下单");
					dialog.LoadShow(mContext.getString(Res.getStringResIDByName(mContext,"Paying")));
					// The platform order is created before the store purchase; its success data is
					// the OrderSN.
					gmapi.GMPay_CreateOrder(GMAPI.GMPayTypeId.CT_Google手機支付, "", new GMAPI.APIResult() {
						@Override
						public void OnSuccess(Object Data) {
							dialog.dismiss();
							//获取OrderSN
							OrderSN = Data.toString();
							Log.i("Google支付", "GMLog_GM平台下单成功");
							new Thread(new Runnable() {

								@Override
								public void run() {
									Log.i("Google支付", "GMLog_GooglePlay开始购买");
									// OrderSN is passed as the developer payload, so the purchase
									// listener can match the returned purchase to this order.
									mIabHelper.launchPurchaseFlow((Activity) mContext, GMStatic.getItemCode(), GMGoogplay_RequestCode, mPurchaseFinishedListener, OrderSN);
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
		}
	};

	/**
	 * 消耗完毕执行
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Success only logs; a failure shows the error but does not change the payment
			// outcome.
			if (result.isSuccess()) {
				Log.i("Google支付", "GMLog_消耗成功");
			} else {
				// handle error
				Log.i("Google支付", "GMLog_消耗失败");
				dialog.Task(mContext.getString(Res.getStringResIDByName(mContext,"consume_failure")) + result);
			}
		}
	};

	/**
	 * 支付返回执行
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				dialog.Task(mContext.getString(Res.getStringResIDByName(mContext,"purchase_failure")));
			} else {
				// 消耗此次购买
				mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
				// 验证此次购买是否和原先下单一致
				if (!OrderSN.equals(purchase.getDeveloperPayload())) {
					dialog.Task(mContext.getString(Res.getStringResIDByName(mContext,"purchase_failure_verify")));
					return;
				} else {
					// 比对此次购买的商品是否和点击的商品一致
					if (purchase.getSku().equals(GMStatic.getItemCode())) {
						dialog.LoadShow(mContext.getString(Res.getStringResIDByName(mContext,"GMPayCallback")));
						Log.i("Google支付", "GMLog_支付完成，GM平台进行结单操作");
						// The store order id and the purchase's original JSON are sent so the
						// server can close the platform order.
						gmapi.GMPay_Callback(GMAPI.GMPayTypeId.CT_Google手機支付, OrderSN,purchase.getOrderId(), purchase.getOriginalJson(), new GMAPI.APIResult() {
							@Override
							public void OnSuccess(Object Data) {
								dialog.dismiss();
								Log.i("Google支付", "GMLog_支付完成，提交回调数据到平台");
								dialog.Task(mContext.getString(Res.getStringResIDByName(mContext,"PaySuccess")));
								ClosePay(0,OrderSN);
							}

							@Override
							public void OnError(String Msg) {
								Log.i("Google支付", "GMLog_支付完成，GM平台结单失败，Msg="+Msg);
								dialog.dismiss();
								dialog.Task(Msg);
							}
						});
						return;
					}
				}
			}
		}
	};

	/**
	 * 关闭此支付
	 */
	private void ClosePay(int paymenttype,String SN) {
		// Type 0 reports the order to the server and then calls OnSuccess with its number; any
		// other value calls OnError with "fail".
		if(paymenttype == 0){
			gmapi.GMPayment_Result(SN);
			gmPayResult.OnSuccess(SN);
		}else {
			gmPayResult.OnError("fail");
		}


	}

	//检查强制更新
	private void CheckForcedUpdate(){
		// The Handler binds to the calling thread, the constructor's thread, which must have a
		// Looper; the check runs 3 s later, after CheckVersion was started.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					String ForcedUpdateInfo = GMStatic.getGMConfig().getForcedUpdateInfo();
					Log.e("GMStaticConfig", "GMLog_ 强制更新信息：" + ForcedUpdateInfo);
					if(ForcedUpdateInfo == null || ForcedUpdateInfo.equals("") || ForcedUpdateInfo.length() <= 0){
						return;
					}
					JSONObject json = new JSONObject(ForcedUpdateInfo);

					// isUpdateClient 0 means no update is needed, and the shared flag stays 0.
					int isUpdateClient = json.getInt("isUpdateClient");
					if(isUpdateClient == 0){
						return;
					}
					GMApp.isUpdateClient = isUpdateClient;
					int VersionCode = Comm.getAppVersionCode(mContext);
					int UpdateMiniTargetVersion = json.getInt("UpdateMiniTargetVersion");
					// Versions above the threshold are exempt. With a threshold of 20, version 21
					// continues, while version 20 opens the update URL and the process exits.
					if(VersionCode > UpdateMiniTargetVersion){
						return;
					}
					String UpdateClientUrl = json.getString("UpdateClientUrl");
					Comm.OpenDefaultBrowser(mContext,UpdateClientUrl);
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				} catch (Exception e) {
					Log.e("GMStaticConfig", "GMLog_ 强制更新发生错误：" + e.getMessage());
				}
			}
		}, 3000);

	};

	//检测是否有异常报告，制作并上传至FTP
	public void CheckCrashLog(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped when a forced update was flagged, since the process may be about to
				// exit.
				if(isUpdateClient == 1){
					return;
				}
				// Kept in a field so upLog and its upload listener can reach the same file.
				file = new File(CrashHandler.LOG_FILE);
				if (file.exists()) {
					// Status 1 uploads the log; any other status deletes it without sending.
					if (GMStatic.getGMConfig().getGMCrashLogStatus() == 1) {
						upLog();
					} else {
						file.delete();
						file = null;
					}
				}
			}
		}, 8000);
	}
	/**
	 * Uploads the crash log over FTP on a background thread, so the network work stays off the
	 * Handler's thread.
	 */
	private void upLog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FTP ftp = new FTP();
					GMUsersManage gmUsersManage = new GMUsersManage(mContext);
					long UserId = gmUsersManage.getLoginUserId();
					// The remote name is GameId, country code, a yyyyMMddHHmmss timestamp and the
					// login UserId joined by underscores, with a ".log" ending.
					String NewFileName = GMStatic.getGameId() + "_" + mContext.getResources().getConfiguration().locale.getCountry() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + UserId + ".log";
					ftp.uploadSingleFile(file, "/Android", NewFileName, new FTP.UploadProgressListener() {
						@Override
						public void onUploadProgress(String currentStep, long uploadSize, File file) {
							// The log is deleted only after the success step, so a failed upload
							// leaves it to be tried on a later launch.
							if (currentStep.equals("ftp文件上传成功")) {
								file.delete();
							} else if (currentStep.equals("ftp文件正在上传")) {
								long fize = file.length();
								// Percent uploaded is bytes sent divided by file size, scaled by
								// 100 and truncated; 512 of 2048 bytes gives 0.25, which logs as
								// 25%.
								float num = (float) uploadSize / (float) fize;
								int result = (int) (num * 100);
								Log.i("FTP", "GMLog_-----上传---" + result + "%");
							}
						}
					});
				} catch (IOException e) {
					// Upload errors are only logged, and the file stays in place.
					Log.e("FTP", "GMLog_" + e.getMessage());
				}
			}
		}).start();

	}
}
