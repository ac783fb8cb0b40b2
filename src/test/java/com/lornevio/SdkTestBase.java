package com.lornevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMStatic;
import com.lornevio.stubs.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

/** Starts the stand-in platform server and lets a test act as a game. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected PlatformServer server;
	protected Activity game;

	@Before
	public void startServer() throws Exception {
		server = new PlatformServer();
		GMStatic.mContext = RuntimeEnvironment.getApplication();
		GMStatic.isFirstLogin = true;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The key a game passes to GMApp, naming the stand-in server. */
	protected String gameKey() throws Exception {
		JSONObject key = new JSONObject().put("GameId", "200002").put("ConfigURL", server.url())
				.put("GooglePlayKey", "play-key").put("WXAppId", "wx-test");
		return Base64.encodeToString(key.toString().getBytes("UTF-8"), Base64.NO_WRAP);
	}

	/** A game activity that has created GMApp and received the platform's config. */
	protected GMApp startGame(String packageType) throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		GMApp gmApp = new GMApp(game, gameKey(), packageType, "1");
		waitFor(() -> {
			for (Iterator<String> keys = server.config.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!GMStatic.getGMConfig().get(key).equals(server.config.optString(key))) {
					return false;
				}
			}
			return true;
		});
		return gmApp;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
