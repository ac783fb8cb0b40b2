/*
 * Turns a WeChat authorization answer into a platform login and reports progress only through the
 * static Wechat_Callback_Status. A failed or non-auth answer sets 3 at once. Otherwise the code
 * goes to GMAPI.GMWXLogin, whose success path parses the reply, saves the user locally with
 * RegType 1007 and fires login events, plus registration events for new users, before setting 5.
 * JSON errors and platform errors also end in 3.
 */
package com.lornevio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录：WXEntryActivity 把微信的授权回答交给 LoginCallback，GMMainActivity 监控 Wechat_Callback_Status
 * 0 初始，1 已请求微信，2 已得到授权码、平台登录中，3 失败，4 保存用户中，5 登录成功
 */
public class GMWeixinAPI {
	public static int Wechat_Callback_Status = 0;
	private Context mContext;

	public GMWeixinAPI(Context context) {
		//WXEntryActivity 交出回答后即关闭，之后只用 Application
		mContext = context.getApplicationContext();
	}

	public void LoginCallback(BaseResp resp) {
		if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
			Log.i("微信回调生命周期", "GMLog_ 微信授权未成功 errCode=" + resp.errCode);
			Wechat_Callback_Status = 3;
			return;
		}
		Wechat_Callback_Status = 2;
		new GMAPI(mContext).GMWXLogin(((SendAuth.Resp) resp).code, new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object Data) {
				Wechat_Callback_Status = 4;
				try {
					JSONObject json = new JSONObject(Data.toString());
					String UserId = json.getString("UserId");

					//保存用户信息到数据库
					ContentValues user = new ContentValues();
					user.put("UserId", UserId);
					user.put("UserSign", json.getString("UserSign"));
					user.put("UserKey", json.getString("UserKey"));
					// The local row uses the UserId as its UserName and an empty Password.
					user.put("UserName", UserId);
					user.put("Password", "");
					user.put("RegType", 1007);
					new GMUsersManage(mContext).Save(user);

					//Appsflyer 登入事件
					GMStatic.getGMAppsflyer().Login_Event(UserId);
					//若是新用户，上传统计
					if (json.has("IsNewUserTypeid") && json.getInt("IsNewUserTypeid") > -1) {
						new GMAPI(mContext).Analysis_AdWords("registered");
						GMStatic.getGMAppsflyer().Register_Event(UserId);
					}
					// 5 is set only after the save and the events, so a poller that reads 5 finds
					// the user already stored.
					Wechat_Callback_Status = 5;
				} catch (JSONException e) {
					Log.e("微信回调生命周期", "GMLog_" + e.getMessage());
					Wechat_Callback_Status = 3;
				}
			}

			@Override
			public void OnError(String Msg) {
				Log.e("微信回调生命周期", "GMLog_ 平台微信登录失败：" + Msg);
				Wechat_Callback_Status = 3;
			}
		});
	}
}
