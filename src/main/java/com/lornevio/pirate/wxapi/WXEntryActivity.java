/*
 * Receives WeChat callback intents by building the WeChat API with the configured app ID and
 * handing it the launching intent. Responses are forwarded to the login callback.
 */
package com.lornevio.pirate.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMWeixinAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	private IWXAPI WXAPI;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String wx_appid=GMStatic.getWXAppId();
		WXAPI=WXAPIFactory.createWXAPI(this, wx_appid);
		WXAPI.handleIntent(getIntent(), this);
		// The activity closes immediately after passing on the intent, so it shows no screen.
		finish();
	}

	@Override
	public void onReq(BaseReq arg0) { }

	@Override
	public void onResp(BaseResp resp) {

		GMWeixinAPI gmwxAPI=new GMWeixinAPI(this);
		gmwxAPI.LoginCallback(resp);
	}
}
