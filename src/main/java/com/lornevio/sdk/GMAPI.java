/*
 * Client for the platform's form-POST API: each public method builds a parameter map, post sends
 * it to APIURL/api/<action> on a new thread, and the reply's Code decides whether
 * APIResult.OnSuccess or OnError runs on the main thread. params adds game, channel, package type
 * and the logged-in user key, and roleParams adds the role fields kept in GMStatic. Each request
 * first waits for any config fetch, because the API address comes from config. Requests with no
 * callback that are made before any config exists are queued in pending and replayed by
 * sendPending after GMConfig saves one.
 */
package com.lornevio.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornevio.base.Comm;
import com.lornevio.base.Res;
import com.lornevio.sdk.module.GMDialog;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GM平台接口：地址为配置中的APIURL，POST表单到 APIURL/api/接口名，
 * 返回 {"Code":0,"Msg":"","Data":...}，Code为0时成功。网络在后台线程，回调在主线程。
 */
public class GMAPI {
	public interface APIResult {
		void OnSuccess(Object Data);

		void OnError(String Msg);
	}

	/** 平台支付方式 */
	public enum GMPayTypeId {
		CT_Google手機支付(1);

		public final int Id;

		GMPayTypeId(int id) {
			Id = id;
		}
	}

	/**
	 * Main-thread handler that delivers every callback, so UI code can run inside OnSuccess and
	 * OnError.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Requests queued by defer, guarded by the class lock; pendingApp is the application context
	 * they were queued for.
	 */
	private static final List<Runnable> pending = new ArrayList<Runnable>();
	private static Context pendingApp;
	private Context mContext;

	public GMAPI(Context context) {
		mContext = context;
	}

	private String getAPIURL() {
		return new GMConfig(mContext).get("APIURL");
	}

	/**
	 * kv is read as key, value pairs: params("A","1","B") adds A=1 and drops the unpaired B. Pairs
	 * are added after the four common fields, so a pair named UserKey overrides the stored key.
	 */
	private Map<String, String> params(String... kv) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("GameId", GMStatic.getGameId());
		p.put("ChannelId", GMStatic.getChannelId());
		p.put("PackageType", GMStatic.getPackageType());
		p.put("UserKey", new GMUsersManage(mContext).getLoginUserKey());
		for (int i = 0; i + 1 < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return p;
	}

	private Map<String, String> roleParams(String... kv) {
		// Role fields are put after the caller's pairs and overwrite any pair with the same name.
		Map<String, String> p = params(kv);
		p.put("ServerId", GMStatic.getServerId());
		p.put("RoleId", GMStatic.getRoleId());
		p.put("RoleName", GMStatic.getRoleName());
		p.put("RoleLevel", String.valueOf(GMStatic.getRoleLevel()));
		p.put("ItemCode", GMStatic.getItemCode());
		p.put("Extra", GMStatic.getExtra());
		return p;
	}

	private static String encode(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : p.entrySet()) {
				// Keys and values are URL-encoded as UTF-8 and joined with &; a null value is sent
				// as empty, e.g. {A=1, B=null} becomes A=1&B=.
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * 后台线程请求平台接口，结果回到主线程；result可为null
	 */
	private void post(final String action, final Map<String, String> p, final APIResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg;
				Object data = null;
				try {
					// Blocks for up to 15 seconds on a config fetch in progress, so that getAPIURL
					// reads the newly saved address.
					GMConfig.awaitFetch();
					// Only requests without a callback can be deferred. Requests with a callback
					// go ahead, and with no APIURL the URL cannot be built, so they fail as a
					// network error.
					if (result == null && defer(mContext, this)) {
						return;
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(getAPIURL() + "/api/" + action).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(encode(p).getBytes("UTF-8"));
					out.close();
					JSONObject json = new JSONObject(Comm.readText(conn.getInputStream()));
					// Code 0 means success (msg stays null); otherwise Msg, or "error" when Msg is
					// absent, is reported. A reply without Code throws and is reported as a
					// network error.
					msg = json.getInt("Code") == 0 ? null : json.optString("Msg", "error");
					// Data is passed on as its JSON text, or as an empty string when it is null or
					// absent.
					data = json.isNull("Data") ? "" : json.get("Data").toString();
				} catch (Exception e) {
					Log.e("GMAPI", "GMLog_ " + action + " Error:" + e.getMessage());
					// Every exception, including malformed JSON, collapses to this one message.
					msg = "Network error";
				}
				// Requests without a callback stop here; a failure shows up only in the log.
				if (result == null) {
					return;
				}
				final String error = msg;
				final Object Data = data;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error == null) {
							result.OnSuccess(Data);
						} else {
							result.OnError(error);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 尚无配置时（首次启动的GMApplication.onCreate）的统计暂存，取得配置后由sendPending发送；true表示已暂存
	 */
	private static synchronized boolean defer(Context context, Runnable request) {
		// Returns false once config holds an APIURL. Otherwise the request is queued, and if it
		// comes from a different application context, the queue first drops what the other context
		// left.
		if (!new GMConfig(context).get("APIURL").isEmpty()) {
			return false;
		}
		if (context.getApplicationContext() != pendingApp) {
			pending.clear();
			pendingApp = context.getApplicationContext();
		}
		pending.add(request);
		return true;
	}

	/** 配置保存后发送同一应用暂存的统计 */
	static synchronized void sendPending(Context context) {
		// Queued requests run only when they were queued for this application context; the queue
		// is emptied either way, so each one runs at most once.
		if (context.getApplicationContext() == pendingApp) {
			for (Runnable request : pending) {
				// Each queued Runnable is the original post body, so on its own thread it calls
				// awaitFetch and defer again before sending.
				new Thread(request).start();
			}
		}
		pending.clear();
	}

	/**
	 * 账号登录：成功后保存账号（RegType 1003）、上报登录并关闭调用的页面，把登录结果返回
	 * @param AutoLogin true：账号密码由注册页或已存账号列表带入，平台标记为新用户时上报注册
	 */
	public static void Login(final String UserName, final String Password, final Context context,
			final GMDialog dialog, final boolean AutoLogin) {
		// context must be the calling Activity, because on success it is cast to Activity to set
		// the result and finish.
		dialog.LoadShow(context.getString(Res.getStringResIDByName(context, "Logining")));
		final GMAPI gmapi = new GMAPI(context);
		gmapi.post("Login", gmapi.params("UserName", UserName, "Password", Password), new APIResult() {
			@Override
			public void OnSuccess(Object Data) {
				dialog.dismiss();
				try {
					JSONObject json = new JSONObject(Data.toString());
					ContentValues user = new ContentValues();
					user.put("UserId", json.getString("UserId"));
					user.put("UserSign", json.getString("UserSign"));
					user.put("UserKey", json.getString("UserKey"));
					user.put("UserName", UserName);
					user.put("Password", Password);
					// RegType 1003 tags this saved user record as an account login.
					user.put("RegType", 1003);
					new GMUsersManage(context).Save(user);

					Bundle logdata = new Bundle();
					logdata.putString("UserId", json.getString("UserId"));
					AppEventsLogger FBApplogger = AppEventsLogger.newLogger(context);
					FBApplogger.logEvent("Account_Login", logdata);
					new GMAppsflyer(context).Login_Event(json.getString("UserId"));
					// An IsNewUserTypeid of 0 or more marks a new user; -1 or a missing field does
					// not.
					if (AutoLogin && json.optInt("IsNewUserTypeid", -1) > -1) {
						gmapi.Analysis_AdWords("registered");
						new GMAppsflyer(context).Register_Event(json.getString("UserId"));
						logdata.putString("REGISTRATION_METHOD", "Account");
						FBApplogger.logEvent("fb_mobile_complete_registration", logdata);
					}

					Intent intent = new Intent();
					// The first login returns UserId and UserSign to the caller; later logins only
					// return Action=Login.
					if (GMStatic.isFirstLogin) {
						intent.putExtra("UserId", json.getString("UserId"));
						intent.putExtra("UserSign", json.getString("UserSign"));
					} else {
						intent.putExtra("Action", "Login");
					}
					((Activity) context).setResult(Activity.RESULT_OK, intent);
					((Activity) context).finish();
				} catch (JSONException e) {
					// A reply missing UserId, UserSign or UserKey ends up here; the error shows in
					// the dialog and the page stays open.
					Log.e("GMSDKLogin", "GMLog_" + e.getMessage());
					dialog.Task("Login Error：" + e.getMessage());
				}
			}

			@Override
			public void OnError(String Msg) {
				dialog.dismiss();
				dialog.Task(Msg);
			}
		});
	}

	public void GMGuestLogin(String UserName, APIResult result) throws UnsupportedEncodingException {
		post("GuestLogin", params("UserName", UserName), result);
	}

	public void GMFBLogin(String Id, String Email, String TokenForBusiness, APIResult result) {
		post("FBLogin", params("FBId", Id, "Email", Email, "TokenForBusiness", TokenForBusiness), result);
	}

	public void GMWXLogin(String Code, APIResult result) {
		post("WXLogin", params("Code", Code), result);
	}

	/** 用户状态（封号等），平台拒绝时OnError */
	public void GMUserStatus(String UserKey, APIResult result) {
		// The UserKey passed in replaces the logged-in user's key that params added.
		Map<String, String> p = params();
		p.put("UserKey", UserKey);
		post("UserStatus", p, result);
	}

	/** IP禁止访问判断，被禁止时OnSuccess */
	public void IPPermit(APIResult result) {
		post("IPPermit", params(), result);
	}

	/** 用户充值模式，Data为模式，99时沿用本地配置 */
	public void GMPaymentMode(int VipLv, long Exp, int Stage, APIResult result) {
		post("PaymentMode", params("VipLv", String.valueOf(VipLv), "Exp", String.valueOf(Exp),
				"Stage", String.valueOf(Stage)), result);
	}

	/** 平台下单，Data为OrderSN */
	public void GMPay_CreateOrder(GMPayTypeId type, String extra, APIResult result) {
		post("CreateOrder", roleParams("PayTypeId", String.valueOf(type.Id), "OrderExtra", extra), result);
	}

	/** 支付完成，平台结单 */
	public void GMPay_Callback(GMPayTypeId type, String OrderSN, String ChannelOrderSN, String OriginalJson,
			APIResult result) {
		post("PayCallback", params("PayTypeId", String.valueOf(type.Id), "OrderSN", OrderSN,
				"ChannelOrderSN", ChannelOrderSN, "OriginalJson", OriginalJson), result);
	}

	/** 上报支付结果 */
	public void GMPayment_Result(String OrderSN) {
		// No callback, so before any config exists this request waits in the pending queue.
		post("PaymentResult", params("OrderSN", OrderSN), null);
	}

	/** 余额，Data为余额 */
	public void getBalance(APIResult result) {
		post("Balance", params(), result);
	}

	/** 余额支付，Data为OrderSN */
	public void BalancePay(APIResult result) {
		post("BalancePay", roleParams(), result);
	}

	/** 通知平台刷新余额缓存 */
	public void BalanceUnBrush() {
		post("BalanceUnBrush", params(), null);
	}

	/** 第三方支付页面地址 */
	public String BuildPayUrl() {
		// Builds a URL instead of posting: the role parameters plus Lang, the locale's language
		// code such as en, form an encoded query on APIURL/pay.
		return getAPIURL() + "/pay?" + encode(roleParams("Lang",
				mContext.getResources().getConfiguration().locale.getLanguage()));
	}

	private void Analysis(String Type, Map<String, String> p) {
		// Type is written into the caller's map. Every analysis call posts to the single Analysis
		// action with no callback, so it may wait in pending until config arrives.
		p.put("Type", Type);
		post("Analysis", p, null);
	}

	public void Analysis_InApp() {
		Analysis("InApp", params());
	}

	public void Analysis_OpenGMMainActivity() {
		Analysis("OpenGMMainActivity", params());
	}

	public void Analysis_ExitApp(String ServerId, String RoleId, String RoleName, int RoleLevel) {
		Analysis("ExitApp", params("ServerId", ServerId, "RoleId", RoleId, "RoleName", RoleName,
				"RoleLevel", String.valueOf(RoleLevel)));
	}

	public void Analysis_InGame(String ServerId, String RoleId, String RoleName, int RoleLevel) {
		Analysis("InGame", params("ServerId", ServerId, "RoleId", RoleId, "RoleName", RoleName,
				"RoleLevel", String.valueOf(RoleLevel)));
	}

	public void Analysis_LevelUp(String RoleId, String RoleName, int RoleLevel) {
		// ServerId comes from GMStatic here, while InGame and ExitApp take it as an argument.
		Analysis("LevelUp", params("ServerId", GMStatic.getServerId(), "RoleId", RoleId, "RoleName", RoleName,
				"RoleLevel", String.valueOf(RoleLevel)));
	}

	public void Analysis_Complete_Teaching(String RoleId, String RoleName, int RoleLevel) {
		Analysis("Complete_Teaching", params("ServerId", GMStatic.getServerId(), "RoleId", RoleId,
				"RoleName", RoleName, "RoleLevel", String.valueOf(RoleLevel)));
	}

	/** 广告统计（activation激活、registered注册） */
	public void Analysis_AdWords(String kind) {
		// Produces types such as AdWords_activation and AdWords_registered.
		Analysis("AdWords_" + kind, params());
	}

	/** 活动信息，Data为活动JSON */
	void getEvent(String EventId, APIResult result) {
		post("Event", params("EventId", EventId), result);
	}
}
