/*
 * Drives the SDK's login flow against the PlatformServer stub from SdkTestBase: GMApp.GMLogin, the
 * main, login, user-list and welcome screens, and event pages opened by GMActivity. Helpers
 * register an account on the stub and also store it locally through GMUsersManage, so the SDK
 * finds a saved login on the device. The tests then build screens with Robolectric and read the
 * intents those screens launch or hand back. Platform answers come back on other threads, so most
 * checks run after waitFor has polled until a condition holds, not straight after the call. Every
 * test calls startGame before it touches GMStatic or the server.
 */
package com.lornevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevio.SdkTestBase;
import com.lornevio.base.Res;
import com.lornevio.sdk.ac.GMLoginActivity;
import com.lornevio.sdk.ac.GMMainActivity;
import com.lornevio.sdk.ac.GMOpenViewActivity;
import com.lornevio.sdk.ac.GMUserListActivity;
import com.lornevio.sdk.ac.GMWecomeActivity;
import com.lornevio.stubs.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

public class LoginTest extends SdkTestBase {

	/**
	 * Registers the name and password on the stub with registration type 1003, then writes the
	 * same id, sign, key, credentials and type to the local user store. The store is opened on the
	 * game activity when there is one and on GMStatic.mContext otherwise. The stub account is
	 * returned so a test can change it later, for example by banning it.
	 */
	private PlatformServer.Account saveLogin(String name, String password) {
		PlatformServer.Account a = server.addAccount(name, password, 1003);
		ContentValues v = new ContentValues();
		v.put("UserId", a.id);
		v.put("UserSign", a.sign);
		v.put("UserKey", a.key);
		v.put("UserName", name);
		v.put("Password", password);
		v.put("RegType", 1003);
		new GMUsersManage(game == null ? GMStatic.mContext : game).Save(v);
		return a;
	}

	/**
	 * Waits until the activity has queued a for-result start and then takes that start off the
	 * queue. Because it is consumed, each call returns the next launch rather than the same one
	 * again.
	 */
	private ShadowActivity.IntentForResult next(Activity a) throws InterruptedException {
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static String cls(ShadowActivity.IntentForResult started) {
		return started.intent.getComponent().getClassName();
	}

	/**
	 * With no saved login, GMLogin opens the main screen. With a saved login, it opens the welcome
	 * screen with Action AgainLogin and clears isFirstLogin. Once the stub account is marked
	 * banned, the same call goes back to the main screen and sets isFirstLogin again, so the saved
	 * login is put to the platform on each call.
	 */
	@Test
	public void gmLoginOpensWelcomeOnlyForASavedLoginThePlatformAccepts() throws Exception {
		GMApp gmApp = startGame("googleplay");
		gmApp.GMLogin("", "1");
		assertEquals(GMMainActivity.class.getName(), cls(next(game)));
		PlatformServer.Account a = saveLogin("player1", "secret1");
		gmApp.GMLogin("", "1");
		ShadowActivity.IntentForResult welcome = next(game);
		assertEquals(GMWecomeActivity.class.getName(), cls(welcome));
		assertEquals("AgainLogin", welcome.intent.getStringExtra("Action"));
		assertFalse(GMStatic.isFirstLogin);
		a.banned = true;
		gmApp.GMLogin("", "1");
		assertEquals(GMMainActivity.class.getName(), cls(next(game)));
		assertTrue(GMStatic.isFirstLogin);
	}

	@Test
	public void mainScreenGuestRegisterAndAccountLogins() throws Exception {
		startGame("googleplay");
		// Fixing ANDROID_ID lets the test look up the guest account the stub created for this
		// device, under device01 with type 1001. The check after that expects that type to be
		// saved as the current login.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device01");
		GMMainActivity main = Robolectric.buildActivity(GMMainActivity.class).setup().get();
		main.btnguest(null);
		waitFor(main::isFinishing);
		Intent result = shadowOf(main).getResultIntent();
		assertEquals(server.find("device01", 1001).id,
				result.getStringExtra("UserId"));
		assertEquals("1001", new GMUsersManage(main).getCurrentLogin("").get("RegType"));

		main = Robolectric.buildActivity(GMMainActivity.class).setup().get();
		main.btnreg(null);
		ShadowActivity.IntentForResult reg = next(main);
		assertEquals("Reg", reg.intent.getStringExtra("Action"));
		// The account is created on the stub by posting the form. The activity result that follows
		// carries the same credentials back to the main screen. The main screen logs in with them,
		// returns the new user id and records AdWords_registered in the analysis list.
		post("/user/reg", "UserName=newplayer&Password=pass1234");
		shadowOf(main).receiveResult(reg.intent, Activity.RESULT_OK,
				new Intent().putExtra("UserName", "newplayer").putExtra("Password", "pass1234"));
		GMMainActivity registered = main;
		waitFor(registered::isFinishing);
		assertEquals(server.find("newplayer", 1003).id, shadowOf(main).getResultIntent().getStringExtra("UserId"));
		waitFor(() -> server.analysis.contains("AdWords_registered"));

		main = Robolectric.buildActivity(GMMainActivity.class).setup().get();
		main.btnlogin(null);
		ShadowActivity.IntentForResult login = next(main);
		assertEquals(GMLoginActivity.class.getName(), cls(login));
		// A login-screen result that holds only a UserId is passed straight back as the main
		// screen's own result, before this call returns. Across the three main screens built in
		// this test, the analysis list must hold OpenGMMainActivity exactly once.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("UserId", "7"));
		assertTrue(main.isFinishing());
		assertEquals("7", shadowOf(main).getResultIntent().getStringExtra("UserId"));
		assertEquals(1, Collections.frequency(server.analysis, "OpenGMMainActivity"));
	}

	/**
	 * setDoOutput makes HttpURLConnection send the form as a POST body to the stub's URL. The test
	 * fails unless the stub answers 200.
	 */
	private void post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * Builds a fresh login screen, fills both fields and presses login. Awaiting the outcome is
	 * left to the caller, because the platform's answer arrives asynchronously.
	 */
	private GMLoginActivity loginWith(String name, String password) {
		GMLoginActivity login = Robolectric.buildActivity(GMLoginActivity.class).setup().get();
		((EditText) login.findViewById(Res.getIdResIDByName(login, "txtUserName"))).setText(name);
		((EditText) login.findViewById(Res.getIdResIDByName(login, "txtPwd"))).setText(password);
		login.btnLogin_onClickEvent(null);
		return login;
	}

	@Test
	public void loginScreenChecksInputAndShowsThePlatformsAnswer() throws Exception {
		startGame("googleplay");
		server.addAccount("player2", "secret2", 1003);
		// A name that fails the local check shows the UserNameTip toast at once, with no waitFor,
		// so it is rejected before any request is sent.
		loginWith("short", "secret2");
		assertEquals(GMStatic.mContext.getString(Res.getStringResIDByName(GMStatic.mContext, "UserNameTip")),
				ShadowToast.getTextOfLatestToast());
		// The stub's refusal text, "Wrong password", is expected to appear unchanged as the toast.
		loginWith("player2", "wrongpw");
		waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
		GMLoginActivity login = loginWith("player2", "secret2");
		waitFor(login::isFinishing);
		assertEquals(server.find("player2", 1003).id, shadowOf(login).getResultIntent().getStringExtra("UserId"));

		// A new login screen is expected to be prefilled with the name and password of the last
		// successful login.
		login = Robolectric.buildActivity(GMLoginActivity.class).setup().get();
		assertEquals("player2", ((TextView) login.findViewById(Res.getIdResIDByName(login, "txtUserName"))).getText().toString());
		assertEquals("secret2", ((TextView) login.findViewById(Res.getIdResIDByName(login, "txtPwd"))).getText().toString());
		// For this name the test expects the toast "Unknown account" and no started screen.
		login = loginWith("gmtest789632145", "789632145");
		waitFor(() -> "Unknown account".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void userListLogsInWithOrDeletesASavedAccount() throws Exception {
		startGame("googleplay");
		saveLogin("first01", "pw0001");
		// Keeps the two saves at least 2 ms apart in wall-clock time.
		Thread.sleep(2);
		saveLogin("second02", "pw0002");
		GMUserListActivity list = Robolectric.buildActivity(GMUserListActivity.class).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(Res.getIdResIDByName(list, "f1")).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(Res.getIdResIDByName(list, "f2")).getVisibility());
		list.findViewById(Res.getIdResIDByName(list, "btn0")).performClick();
		assertEquals(View.INVISIBLE, list.findViewById(Res.getIdResIDByName(list, "f1")).getVisibility());
		// After btn0 has been clicked, the username0 row is expected to return first01's name and
		// password as the list's result.
		list.findViewById(Res.getIdResIDByName(list, "username0")).performClick();
		assertEquals("first01", shadowOf(list).getResultIntent().getStringExtra("UserName"));
		assertEquals("pw0001", shadowOf(list).getResultIntent().getStringExtra("Password"));
	}

	@Test
	public void welcomeCountsDownThenReturnsTheUser() throws Exception {
		startGame("googleplay");
		PlatformServer.Account a = saveLogin("player3", "secret3");
		GMWecomeActivity welcome = Robolectric.buildActivity(GMWecomeActivity.class).setup().get();
		assertEquals("player3", ((TextView) welcome.findViewById(Res.getIdResIDByName(welcome, "textUserName"))).getText().toString());
		// Nothing is pressed before this wait, so the welcome screen must finish by itself and
		// return the saved user's id and sign.
		waitFor(welcome::isFinishing);
		assertEquals(a.id, shadowOf(welcome).getResultIntent().getStringExtra("UserId"));
		assertEquals(a.sign, shadowOf(welcome).getResultIntent().getStringExtra("UserSign"));

		welcome = Robolectric.buildActivity(GMWecomeActivity.class).setup().get();
		// Changing account opens the main screen, while btnInGame finishes the screen at once and
		// returns the saved user.
		welcome.btnchangeAccount(null);
		assertEquals(GMMainActivity.class.getName(), cls(next(welcome)));
		welcome = Robolectric.buildActivity(GMWecomeActivity.class).setup().get();
		welcome.btnInGame(null);
		assertTrue(welcome.isFinishing());
		assertEquals(a.id, shadowOf(welcome).getResultIntent().getStringExtra("UserId"));
	}

	@Test
	public void gmActivityOpensTheEventUrlWithItsPlaceholdersFilled() throws Exception {
		GMApp gmApp = startGame("googleplay");
		PlatformServer.Account a = saveLogin("player4", "secret4");
		// Each bracketed placeholder is filled in: [UserKey] from the saved login, [ServerId] from
		// the S9 argument, [GameId] with 200002, and [Color] from the extra map, giving c=red. The
		// unknown [Nope] becomes empty, giving x=.
		server.events.put("E1", new JSONObject().put("Url", "http://127.0.0.1/ev?k=[UserKey]&s=[ServerId]&g=[GameId]&x=[Nope]&c=[Color]"));
		gmApp.GMActivity("E1", "S9", "Hero", Collections.singletonMap("Color", "red"));
		ShadowActivity.IntentForResult opened = next(game);
		assertEquals(GMOpenViewActivity.class.getName(), cls(opened));
		assertEquals("http://127.0.0.1/ev?k=" + a.key + "&s=S9&g=200002&x=&c=red", opened.intent.getStringExtra("URL"));
		// E2 has no entry in the stub's events, so the expected outcome is the toast "have not
		// data".
		gmApp.GMActivity("E2", "S9", "Hero", null);
		waitFor(() -> "have not data".equals(ShadowToast.getTextOfLatestToast()));
	}
}
