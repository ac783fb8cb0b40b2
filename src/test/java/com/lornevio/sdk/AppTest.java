/*
 * Drives the SDK's screens end to end under Robolectric against the platform server that
 * SdkTestBase starts. The tests cover install-time setup and the InApp report, Facebook and WeChat
 * login through GMMainActivity, analysis events, deep links in OpenAPIActivity and the control
 * screen's buttons. Results are read back from the local user table, toasts, started intents,
 * activity results and the list of analysis names the server received.
 */
package com.lornevio.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.TextView;

import com.appsflyer.AppsFlyerProperties;
import com.facebook.*;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.lornevio.SdkTestBase;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.lornevio.sdk.ac.*;

import org.json.*;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;

public class AppTest extends SdkTestBase {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** WeChat is installed: its signature passes the WeChat SDK's check. */
	@Implements(className = "com.tencent.mm.opensdk.openapi.WXApiImplComm", isInAndroidSdk = false)
	public static class WeChatSigned {
		/**
		 * Always reporting a valid signature lets the WeChat SDK treat the installed package as
		 * genuine.
		 */
		@Implementation
		protected static boolean validateAppSignature(Context c, Signature[] s, boolean check) {
			return true;
		}
	}

	@After
	public void clearConfigURL() {
		// control() sets this property, and clearing it keeps it from carrying over into later
		// tests.
		System.clearProperty("lornevio.ConfigURL");
	}

	private String text(String name) {
		// Reads the app's own string resource by name, so expected messages match whatever the
		// resources hold.
		return ctx.getString(Res.getStringResIDByName(ctx, name));
	}

	private static void assertAnswered(Activity a, String id, String sign) {
		Intent r = shadowOf(a).getResultIntent();
		// The game counts as answered when the screen is finishing with RESULT_OK and its result
		// Intent carries the user's id and sign.
		assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == Activity.RESULT_OK);
		assertEquals(id + " " + sign, r.getStringExtra("UserId") + " " + r.getStringExtra("UserSign"));
	}

	@Test
	public void applicationMakesTablesStartsAppsFlyerReportsInAppOnce() throws Exception {
		String tables = "SELECT 1 FROM sqlite_master WHERE name IN ('GMData','GMConfig')";
		// Both tables exist as soon as the application object is created, before any game starts.
		assertEquals(2, GMData.openDatabase(ctx).rawQuery(tables, null).getCount());
		assertEquals(text("AppsFlyerKey"), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
		startGame("www");
		waitFor(() -> server.analysis.contains("InApp"));
		// Clearing the stored InApp flag allows one more report. Calling onCreate twice then
		// checks that the second call sends nothing, so exactly two InApp reports reach the
		// server.
		new GMData(ctx).set("GMAnalysis_InApp", "");
		((GMApplication) ctx).onCreate();
		((GMApplication) ctx).onCreate();
		waitFor(() -> server.analysis.lastIndexOf("InApp") > server.analysis.indexOf("InApp"));
		// The pause gives a duplicate report time to arrive before counting.
		Thread.sleep(300);
		assertEquals(2, server.analysis.stream().filter("InApp"::equals).count());
	}

	private static GMMainActivity main() {
		return Robolectric.buildActivity(GMMainActivity.class).setup().get();
	}

	private GMMainActivity facebookAnswer(int resultCode) {
		GMMainActivity main = main();
		// Clicking the Facebook button starts a login screen for a result; the test feeds that
		// intent back with a user id and email.
		main.btnfacebook(null);
		Intent user = new Intent().putExtra("id", "fb100").putExtra("email", "ann@x.org");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, resultCode, user);
		return main;
	}

	@Test
	public void facebookLoginSavesUserAndAnswersGame() throws Exception {
		startGame("www");
		GMMainActivity main = facebookAnswer(Activity.RESULT_OK);
		waitFor(() -> main.isFinishing());
		Map<String, String> user = new GMUsersManage(ctx).getCurrentLogin("");
		// Facebook users are stored with RegType 1 and the email as UserName, and their UserId is
		// the one the server assigned to fb100.
		assertEquals("1 ann@x.org", user.get("RegType") + " " + user.get("UserName"));
		assertEquals(server.find("fb100", 1).id, user.get("UserId"));
		assertAnswered(main, user.get("UserId"), user.get("UserSign"));

		facebookAnswer(Activity.RESULT_CANCELED);
		// A canceled answer only shows the CancelLogin toast.
		assertEquals(text("CancelLogin"), ShadowToast.getTextOfLatestToast());
	}

	private View wechatButton(String open, String undisplay) throws Exception {
		// Both config values are set before the game starts, so the main screen reads them when it
		// builds the button.
		server.config.put("isOpenWechat", open).put("undisplayWechatVersion", undisplay);
		startGame("www");
		return main().findViewById(Res.getIdResIDByName(ctx, "btnWechat"));
	}

	private void assertWechat(View btn, boolean active) {
		// An active button has a click listener and the login_wechat background; an inactive one
		// has no listener and shows login_right.
		assertEquals(active, btn.hasOnClickListeners());
		assertEquals(Res.getDrawableResIDByName(ctx, active ? "login_wechat" : "login_right"),
				shadowOf(btn.getBackground()).getCreatedFromResId());
	}

	@Test
	public void wechatButtonFollowsConfigAndVersion() throws Exception {
		// The cases are: disabled in config; enabled but with android-1 listed; and enabled with
		// only android-2 listed, which leaves the button active.
		assertWechat(wechatButton("0", ""), false);
		assertWechat(wechatButton("1", "ios-1,android-1"), false);
		View btn = wechatButton("1", "android-2");
		assertWechat(btn, true);
		btn.performClick();
		// Without WeChat installed, the click only shows the HaveNotWeChat toast.
		assertEquals(text("HaveNotWeChat"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = WeChatSigned.class)
	public void wechatMonitorAnswersGameOnLogin() throws Exception {
		// Installing a package named com.tencent.mm, together with the signature shadow, makes
		// WeChat count as present.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(ctx.getPackageManager()).installPackage(wechat);
		View btn = wechatButton("1", "");
		btn.performClick();
		// Status 1 means WeChat has been asked.
		assertEquals(1, GMWeixinAPI.Wechat_Callback_Status);
		// With no answer after 61 seconds of looper time, the monitor gives up and shows a Network
		// error toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("Network error", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		btn.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A second click restarts monitoring, and nothing is shown within the first second.
		assertNull(ShadowToast.getTextOfLatestToast());
		ContentValues user = new ContentValues();
		user.put("UserId", "7");
		user.put("UserSign", "s7");
		// Saving a user and setting status 5 imitates a finished WeChat login, so the monitor
		// answers the game with that user.
		new GMUsersManage(ctx).Save(user);
		GMWeixinAPI.Wechat_Callback_Status = 5;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertAnswered((Activity) btn.getContext(), "7", "s7");
		// After answering, the monitor resets the status to 0.
		assertEquals(0, GMWeixinAPI.Wechat_Callback_Status);
	}

	@Test
	public void levelUpAndTeachingLogFacebookEventsAndReachPlatform() throws Exception {
		startGame("www");
		List<Bundle> events = AppEventsLogger.getLoggedEvents();
		events.clear();
		new GMAnalysis(ctx).LevelUp("1", "r1", "Ann", 7);
		new GMAnalysis(ctx).Complete_Teaching("1", "r1", "Ann", 7);
		// Level-up is logged first, with the level as the value to sum, and tutorial completion
		// second, with success 1.
		assertEquals("fb_mobile_level_achieved 7.0", events.get(0).getString("_eventName") + " " + events.get(0).getDouble("_valueToSum"));
		assertEquals("fb_mobile_tutorial_completion 1", events.get(1).getString("_eventName") + " " + events.get(1).getString("fb_success"));
		waitFor(() -> server.analysis.containsAll(List.of("LevelUp", "Complete_Teaching")));
	}

	@Test
	public void openApiStoresGiftCodeQueryAndPromoCodeThenRelaunches() {
		Bundle appLink = new Bundle();
		// The giftcode comes from the app-link target URL, while the query string of the opening
		// URI is stored as it is.
		appLink.putString("target_url", "https://x.example/?giftcode=GIFT1");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lornevio://openapi?a=1&b=2"))
				.putExtra("al_applink_data", appLink);
		Activity api = Robolectric.buildActivity(OpenAPIActivity.class, link).setup().get();
		GMData data = new GMData(ctx);
		assertEquals("GIFT1 a=1&b=2", data.get("giftcode") + " " + data.get("OpenAPI_QueryParameter"));
		// After storing, OpenAPIActivity relaunches into the control screen.
		assertEquals(GMControlActivity.class.getName(), shadowOf(api).getNextStartedActivity().getComponent().getClassName());

		// Without a link, a deferred promotion code is fetched, and the looper idle lets it be
		// stored before promoCode is read.
		AppLinkData.setDeferredPromotionCode("PROMO1");
		Robolectric.buildActivity(OpenAPIActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PROMO1", data.get("promoCode"));
	}

	private GMControlActivity control() throws Exception {
		// The control screen takes its config server URL from this system property.
		System.setProperty("lornevio.ConfigURL", server.url());
		GMControlActivity c = Robolectric.buildActivity(GMControlActivity.class).setup().get();
		// The screen is ready once the fetched config holds a non-empty APIURL.
		waitFor(() -> !GMStatic.getGMConfig().get("APIURL").isEmpty());
		return c;
	}

	private static String log(Activity c) {
		return ((TextView) c.findViewById(Res.getIdResIDByName(c, "Content"))).getText().toString();
	}

	private Intent click(GMControlActivity c, String button) {
		// Idling lets posted work run before the next started activity is read.
		c.findViewById(Res.getIdResIDByName(c, button)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(c).getNextStartedActivity();
	}

	private String opens(GMControlActivity c, String button) {
		return click(c, button).getComponent().getClassName();
	}

	@Test
	public void controlScreenLogsInitAndButtonsWork() throws Exception {
		GMControlActivity c = control();
		assertTrue(log(c).contains("PackName=com.lornevio.pirate") && log(c).contains("UserKey="));
		assertEquals(GMMainActivity.class.getName(), opens(c, "GMLogin"));
		assertEquals(GMPayActivity.class.getName(), opens(c, "GMPay"));
		assertEquals(GMOpenViewActivity.class.getName(), opens(c, "GMShare"));

		// Registering an activity that handles line: URIs gives the LINE share button a target.
		IntentFilter line = new IntentFilter(Intent.ACTION_VIEW);
		line.addCategory(Intent.CATEGORY_DEFAULT);
		line.addDataScheme("line");
		ComponentName app = new ComponentName("line.app", "line.app.Share");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(app, line);
		Intent shared = click(c, "btnLineShare");
		assertTrue(shared.getAction().equals(Intent.ACTION_VIEW) && shared.getDataString().startsWith("line://msg/text/I%20"));

		// Facebook share sends quote 1, and the invite link ends with referrer=10002.
		assertEquals("1", click(c, "btnFBShare").getStringExtra("quote"));
		assertTrue(click(c, "btnFBInvite").getStringExtra("link").endsWith("referrer=10002"));
		// With a current token and a friend list for fb1, the friends button writes the JSON reply
		// into the log view.
		AccessToken.setCurrentAccessToken(new AccessToken("fb1", new JSONObject()));
		GraphRequest.setFriends("fb1", new JSONArray().put(new JSONObject().put("id", "fb2").put("name", "Bob")));
		click(c, "btnFBFriends");
		assertTrue(log(c).contains("\"name\":\"Bob\""));
	}

	@Test
	public void controlScreenAnalysisReachesPlatform() throws Exception {
		GMControlActivity c = control();
		long clicked = System.currentTimeMillis();
		click(c, "btnGMAnaysis");
		// The click must return within a second, so the four reports cannot be sent on the
		// clicking thread.
		assertTrue(System.currentTimeMillis() - clicked < 1000);
		waitFor(() -> server.analysis.containsAll(List.of("InGame", "LevelUp", "Complete_Teaching", "ExitApp")));
	}
}
