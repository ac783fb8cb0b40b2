/*
 * Checks the SDK's informational and web-based screens: user pages, privacy, the prompt for old
 * guest accounts, the website and web-view launchers, the web view's menu bar, and login
 * backgrounds chosen by config. Config-driven cases put values into the stub's config and call
 * refetch before the screen is built. refetch runs the version check through GMConfig and then
 * waits for the config fetch to finish. Saved users are written through GMUsersManage, and their
 * LoginTime is then rewritten directly in the GMUsers table so their age can be set.
 */
package com.lornevio.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.SdkTestBase;
import com.lornevio.base.Res;
import com.lornevio.sdk.ac.AndroidJavaScript;
import com.lornevio.sdk.ac.GMOpenViewActivity;
import com.lornevio.sdk.ac.GMUserActivity;
import com.lornevio.sdk.ac.PrivacyActivity;
import com.lornevio.sdk.module.CustomVideoView;
import com.lornevio.sdk.module.GMWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScreensTest extends SdkTestBase {

	/**
	 * Saves a user with key "key" plus the id, then moves its LoginTime back by the given number
	 * of hours. For example, 50 hours is 50 × 3,600,000 = 180,000,000 ms before now. The returned
	 * key is the value that UserKey placeholders and query parameters should show.
	 */
	private String saveUser(String id, int regType, long hoursAgo) {
		ContentValues v = new ContentValues();
		v.put("UserId", id);
		v.put("UserKey", "key" + id);
		v.put("RegType", regType);
		GMUsersManage users = new GMUsersManage(game);
		users.Save(v);
		users.getDB().execSQL("UPDATE GMUsers SET LoginTime=? WHERE UserId=?",
				new Object[]{System.currentTimeMillis() - hoursAgo * 3600000L, id});
		return "key" + id;
	}

	/**
	 * Takes the next for-result start without waiting and returns null when nothing has been
	 * started. The privacy and guest checks rely on that null.
	 */
	private ShadowActivity.IntentForResult next(Activity a) {
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private Intent opened(Class<?> screen) {
		Intent it = next(game).intent;
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return it;
	}

	private static GMWebView web(Activity a) {
		return a.findViewById(Res.getIdResIDByName(a, "webView"));
	}

	private static GMUserActivity user(String action) {
		return Robolectric.buildActivity(GMUserActivity.class, new Intent().putExtra("Action", action)).setup().get();
	}

	/**
	 * Walks the view tree depth-first and appends buttons in child order. A Button's own children
	 * are not searched.
	 */
	private static List<Button> buttons(View v, List<Button> found) {
		if (v instanceof Button) {
			found.add((Button) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				buttons(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void userPagesLoadThePlatformPageAndAnswerTheCaller() throws Exception {
		startGame("googleplay");
		String key = saveUser("501", 1003, 0);
		String domain = server.config.getString("AppUserDomain");
		// Each entry is an Action and the path it should load, separated by a colon. For example,
		// FindPW must load the AppUserDomain plus /findpw, with the query checked separately.
		for (String page : new String[]{"Reg:reg", "FindPW:findpw", "ChangePW:ChangePW", "upgradeUser:upgradeUser", "Main:Main"}) {
			Uri url = Uri.parse(shadowOf(web(user(page.split(":")[0]))).getLastLoadedUrl());
			assertEquals(domain + "/" + page.split(":")[1], url.buildUpon().clearQuery().build().toString());
			assertEquals("200002", url.getQueryParameter("GameId"));
			assertEquals(key, url.getQueryParameter("UserKey"));
			assertEquals("en", url.getQueryParameter("Lang"));
			assertEquals("1", url.getQueryParameter("ChannelId"));
		}
		GMUserActivity reg = user("Reg");
		((AndroidJavaScript) shadowOf(web(reg)).getJavascriptInterface("Android")).RegisterDone("newname", "newpass");
		waitFor(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("newname", shadowOf(reg).getResultIntent().getStringExtra("UserName"));
		assertEquals("newpass", shadowOf(reg).getResultIntent().getStringExtra("Password"));

		GMUserActivity main = user("Main");
		GMWebView w = web(main);
		// A link outside AppUserDomain is taken out of the web view and started as an ACTION_VIEW
		// intent. A link inside the domain is loaded in place and starts nothing.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://elsewhere.example/x"));
		Intent out = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://elsewhere.example/x", out.getDataString());
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, domain + "/Main?p=2");
		assertEquals(domain + "/Main?p=2", shadowOf(w).getLastLoadedUrl());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Back on the Main page closes the screen with RESULT_CANCELED.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
	}

	@Test
	public void privacyOnFirstLoginWhenConfiguredInTheCountrysTextAndAgreeNeedsTheBox() throws Exception {
		// With isShowPrivacy 0, nothing opens. Only after the config says 1 and has been fetched
		// again does the privacy screen open, and only while isFirstLogin is true.
		server.config.put("isShowPrivacy", "0");
		GMApp gmApp = startGame("googleplay");
		gmApp.GMShowPrivacy();
		assertNull(next(game));
		server.config.put("isShowPrivacy", "1");
		refetch();
		gmApp.GMShowPrivacy();
		opened(PrivacyActivity.class);
		GMStatic.isFirstLogin = false;
		gmApp.GMShowPrivacy();
		assertNull(next(game));

		// The default locale is changed for this loop and restored in finally, so later tests keep
		// the original locale.
		Locale saved = Locale.getDefault();
		try {
			// Each entry is a country and then an asset suffix. For example, MY:CN runs under
			// zh_MY and expects privacy_CN.txt, while FR:EN expects privacy_EN.txt.
			for (String c : new String[]{"TW:TW", "HK:HK", "CN:CN", "MY:CN", "FR:EN"}) {
				Locale.setDefault(new Locale("zh", c.substring(0, 2)));
				PrivacyActivity p = Robolectric.setupActivity(PrivacyActivity.class);
				String text = new String(p.getAssets().open("GMPrivacy/privacy_" + c.substring(3) + ".txt").readAllBytes(), "UTF-8");
				assertEquals(text, ((TextView) p.findViewById(Res.getIdResIDByName(p, "txtPrivacy"))).getText().toString());
			}
		} finally {
			Locale.setDefault(saved);
		}
		PrivacyActivity p = Robolectric.setupActivity(PrivacyActivity.class);
		View agree = p.findViewById(Res.getIdResIDByName(p, "btnAgree"));
		// Agree does nothing until the checkbox is ticked. After that it finishes the screen with
		// RESULT_OK.
		agree.performClick();
		assertFalse(p.isFinishing());
		((CheckBox) p.findViewById(Res.getIdResIDByName(p, "cbAgree"))).setChecked(true);
		agree.performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
	}

	@Test
	public void oldGuestIsAskedOnceToUpgrade() throws Exception {
		GMApp gmApp = startGame("googleplay");
		// Account 601 has type 1003 and is 50 hours old, and it brings no dialog. Account 602 has
		// type 1001, is 49 hours old and has the later LoginTime of the two, and it does bring a
		// dialog.
		saveUser("601", 1003, 50);
		gmApp.CheckGuest();
		assertNull(ShadowDialog.getLatestDialog());
		saveUser("602", 1001, 49);
		gmApp.CheckGuest();
		Dialog asked = ShadowDialog.getLatestDialog();
		assertTrue(asked.isShowing());
		// A repeat check must not show a second dialog, so the same dialog is still the latest
		// one.
		gmApp.CheckGuest();
		assertSame(asked, ShadowDialog.getLatestDialog());
		ArrayList<View> ok = new ArrayList<>();
		asked.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		assertEquals("upgradeUser", opened(GMUserActivity.class).getStringExtra("Action"));
	}

	@Test
	public void webSiteFillsPlaceholdersAndDropsUnknownOnes() throws Exception {
		// Worked URL: [SystemId] becomes 7 from the config, [ServerId] becomes S3, [RoleId]
		// becomes R9, [RoleName] becomes Hero, [RoleLevel] becomes 12, [GameId] becomes 200002,
		// [Lang] becomes en, and [UserKey] becomes the saved key. The unknown [Nope] becomes
		// empty.
		server.config.put("SystemId", "7").put("GMWebSiteURL", "http://127.0.0.1/site?s=[SystemId]&g=[GameId]"
				+ "&r=[RoleId]&sv=[ServerId]&n=[RoleName]&l=[RoleLevel]&k=[UserKey]&lang=[Lang]&x=[Nope]");
		GMApp gmApp = startGame("googleplay");
		String key = saveUser("701", 1003, 0);
		gmApp.GMWebSite("S3", "R9", "Hero", 12);
		assertEquals("http://127.0.0.1/site?s=7&g=200002&r=R9&sv=S3&n=Hero&l=12&k=" + key + "&lang=en&x=",
				opened(GMOpenViewActivity.class).getStringExtra("URL"));
		GMConfig.awaitFetch();
	}

	@Test
	public void userManageAndWebViewOpenTheSdkScreens() throws Exception {
		GMApp gmApp = startGame("googleplay");
		gmApp.OpenUserManage();
		assertEquals("Main", opened(GMUserActivity.class).getStringExtra("Action"));
		gmApp.OpenWebView("http://127.0.0.1/any");
		assertEquals("http://127.0.0.1/any", opened(GMOpenViewActivity.class).getStringExtra("URL"));
	}

	@Test
	public void webViewMenuTellsThePageMovesWithHistoryAndIsStyled() {
		Activity a = Robolectric.buildActivity(GMOpenViewActivity.class,
				new Intent().putExtra("URL", "http://127.0.0.1/p1")).setup().get();
		GMWebView web = web(a);
		ShadowWebView view = shadowOf(web);
		List<Button> b = buttons(web, new ArrayList<>()); // back, go, refresh, share, close
		// With no history, back and forward are handed to the page as pageTransfer(-1) and
		// pageTransfer(1), and the WebView's own navigation is not called.
		b.get(0).performClick();
		assertEquals("javascript:apppay.pageTransfer(-1)", view.getLastLoadedUrl());
		b.get(1).performClick();
		assertEquals("javascript:apppay.pageTransfer(1)", view.getLastLoadedUrl());
		assertEquals(0, view.getGoBackInvocations() + view.getGoForwardInvocations());
		// Once the history has two entries, back and forward each call the WebView's own
		// navigation once.
		view.pushEntryToHistory("http://127.0.0.1/p1");
		view.pushEntryToHistory("http://127.0.0.1/p2");
		b.get(0).performClick();
		b.get(1).performClick();
		assertEquals(1, view.getGoBackInvocations());
		assertEquals(1, view.getGoForwardInvocations());
		b.get(2).performClick();
		assertEquals(1, view.getReloadInvocations());

		// The share button stays hidden until setButtonShare(true) is called.
		assertEquals(View.GONE, b.get(3).getVisibility());
		web.setButtonShare(true);
		assertEquals(View.VISIBLE, b.get(3).getVisibility());
		View menu = (View) b.get(0).getParent();
		// Moving the menu to the top sets ALIGN_PARENT_TOP and clears the ALIGN_PARENT_BOTTOM
		// rule, so the two rules never both apply.
		web.setMenuTop(true);
		int[] rules = ((RelativeLayout.LayoutParams) menu.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		web.setMenuBackgroundColor("#FF0000");
		assertEquals(Color.RED, ((ColorDrawable) menu.getBackground()).getColor());
		b.get(4).performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * Writes the mode and URL into the stub's config, fetches the config again, and lets
	 * Res.OverrideLayout fill a fresh layout.
	 */
	private FrameLayout background(String mode, String url) throws Exception {
		server.config.put("Login_videobgMode", mode).put("Login_videobgUrl", url);
		refetch();
		FrameLayout layout = new FrameLayout(game);
		Res.OverrideLayout(game, layout);
		return layout;
	}

	private static void refetch() {
		GMStatic.getGMConfig().CheckVersion();
		GMConfig.awaitFetch();
	}

	/**
	 * Assumes the layout's first child is the video view and returns the URI it plays.
	 */
	private static String video(FrameLayout layout) {
		return shadowOf((CustomVideoView) layout.getChildAt(0)).getVideoURIString();
	}

	@Test
	public void loginBackgroundModes() throws Exception {
		startGame("googleplay");
		String rawVideo = "android.resource://" + game.getPackageName() + "/" + Res.getRawResIDByName(game, "videobg");
		int rawImage = Res.getRawResIDByName(game, "imagebg");
		File video = new File("/sdcard/lornevio/bg_screens.mp4");
		File image = new File("/sdcard/lornevio/bg_screens.png");
		String videoUrl = "http://127.0.0.1/v/" + video.getName(), imageUrl = "http://127.0.0.1/i/" + image.getName();
		video.getParentFile().mkdirs();
		try {
			assertEquals(rawVideo, video(background("1", "")));
			// Once a file exists at /sdcard/lornevio/bg_screens.mp4, mode 2 plays that file. After
			// the file is deleted, mode 2 falls back to the built-in video.
			Files.write(video.toPath(), new byte[16]);
			assertEquals(video.getPath(), video(background("2", videoUrl)));
			video.delete();
			assertEquals(rawVideo, video(background("2", videoUrl)));
			// Mode 3 adds no child view and uses the built-in image as the layout's background.
			FrameLayout layout = background("3", "");
			assertEquals(0, layout.getChildCount());
			assertEquals(rawImage, shadowOf(layout.getBackground()).getCreatedFromResId());
			// Mode 4 uses the built-in image until a copy exists at bg_screens.png. After that,
			// the background no longer comes from that resource id.
			assertEquals(rawImage, shadowOf(background("4", imageUrl).getBackground()).getCreatedFromResId());
			Files.copy(game.getResources().openRawResource(rawImage), image.toPath());
			assertNotEquals(rawImage, shadowOf(background("4", imageUrl).getBackground()).getCreatedFromResId());
		} finally {
			video.delete();
			image.delete();
		}
	}
}
