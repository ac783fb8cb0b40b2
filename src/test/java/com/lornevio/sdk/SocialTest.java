/*
 * Tests third-party logins: WeChat auth answers delivered to WXEntryActivity, and Facebook friends
 * read through GMFBInit. The WeChat tests set GMWeixinAPI.Wechat_Callback_Status to 1 before the
 * answer arrives. An accepted code moves the status to 5, after which the saved user is checked,
 * while a cancelled answer sets it to 3 at once.
 */
package com.lornevio.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.lornevio.SdkTestBase;
import com.lornevio.pirate.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SocialTest extends SdkTestBase {

	/** WeChat's answer to an auth request, as WeChat sends it to WXEntryActivity. */
	private static Intent wechatAnswer(int errCode, String code) {
		// Writes the response into the intent's extras and adds the message extras that
		// WXEntryActivity reads. The checksum extra is built from the same content, version and
		// package values placed in the other extras, so those three must stay consistent with one
		// another.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		Bundle b = new Bundle();
		resp.toBundle(b);
		String content = "auth";
		int sdkVersion = 0x27000d00;
		return new Intent().putExtras(b)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", sdkVersion)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", a.a(content, sdkVersion, "com.tencent.mm"));
	}

	@Test
	public void wechatAuthLogsInOnPlatformAndSavesUser() throws Exception {
		startGame("www");
		GMWeixinAPI.Wechat_Callback_Status = 1;
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(BaseResp.ErrCode.ERR_OK, "wx-code-1"))
				.setup().get();
		// The entry screen finishes as soon as it is created. The platform login completes later,
		// which is why the test waits for status 5 before reading the current login.
		assertTrue(entry.isFinishing());
		waitFor(() -> GMWeixinAPI.Wechat_Callback_Status == 5);
		Map<String, String> user = new GMUsersManage(game).getCurrentLogin("");
		assertEquals("1007", user.get("RegType"));
		assertEquals(server.find("wx-code-1", 1007).id, user.get("UserId"));
	}

	@Test
	public void cancelledWechatAnswerFails() {
		GMStatic.setWXAppId("wx-test");
		GMWeixinAPI.Wechat_Callback_Status = 1;
		// No startGame is needed here. Setting the app id is enough, and a cancelled answer sets
		// status 3 before setup returns.
		Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup();
		assertEquals(3, GMWeixinAPI.Wechat_Callback_Status);
	}

	@Test
	public void facebookFriendsComeFromTheGraph() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AccessToken.setCurrentAccessToken(new AccessToken("fb1", new JSONObject()));
		GraphRequest.setFriends("fb1", new JSONArray().put(new JSONObject().put("id", "fb2").put("name", "Ann")));
		final List<Object> got = new ArrayList<>();
		new GMFBInit(activity).getFriends(new GMFBInit.FBResult() {
			@Override
			public void OnSuccess(Object Data) {
				got.add(Data);
			}

			@Override
			public void OnError(String Msg) {
				got.add("error: " + Msg);
			}
		});
		// The friends answer is delivered on the main looper, so the looper is idled before the
		// list is checked. The result arrives as the string form of the JSON array.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("[{\"id\":\"fb2\",\"name\":\"Ann\"}]"), got);
	}
}
