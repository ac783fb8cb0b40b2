/*
 * Sends login and registration events to AppsFlyer, each carrying the user id as the customer user
 * id parameter, and switches IMEI collection on the shared AppsFlyerLib instance.
 */
package com.lornevio.sdk;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer 事件（登入、注册）
 */
public class GMAppsflyer {
	private Context mContext;

	public GMAppsflyer(Context context) {
		mContext = context;
	}

	/**
	 * 是否允许 AppsFlyer 读取 IMEI
	 */
	public void set_Aandroid_IMEI(boolean isCollect) {
		AppsFlyerLib.getInstance().setCollectIMEI(isCollect);
	}

	public void Login_Event(String UserId) {
		trackEvent(AFInAppEventType.LOGIN, UserId);
	}

	public void Register_Event(String UserId) {
		trackEvent(AFInAppEventType.COMPLETE_REGISTRATION, UserId);
	}

	private void trackEvent(String eventName, String UserId) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(AFInAppEventParameterName.CUSTOMER_USER_ID, UserId);
		// Uses the Context given at construction; a new value map is built for each event.
		AppsFlyerLib.getInstance().trackEvent(mContext, eventName, values);
	}
}
