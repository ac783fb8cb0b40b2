/*
 * Runs at process start. It creates the local data and config databases, starts AppsFlyer with the
 * key from the "AppsFlyerKey" string, initializes Facebook and logs activation, then records the
 * first-launch analytics event.
 */
package com.lornevio.sdk;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class GMApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		//首先创建本地数据库表
		GMData gmdata=new GMData(getBaseContext());
		// Opening both databases first makes their tables exist before any later read.
		gmdata.getDB();
		GMConfig gmconfig=new GMConfig(getBaseContext());
		gmconfig.getDB();
		//初始化AppsFlyer
		AppsFlyerLib.getInstance().startTracking(this,
				getBaseContext().getString(Res.getStringResIDByName(getBaseContext(), "AppsFlyerKey")));
        //初始化Facebook
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		// 添加激活事件，便于FaceBook分析App的统计
		AppEventsLogger.newLogger(getBaseContext()).logEvent("fb_mobile_activate_app");

		GMAnalysis gmAnalysis=new GMAnalysis(getBaseContext());
		// InApp stores a flag, so this event is reported only on the first launch.
		gmAnalysis.InApp();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
}
