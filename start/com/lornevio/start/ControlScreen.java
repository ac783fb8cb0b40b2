package com.lornevio.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevio.base.Res;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.ac.GMControlActivity;
import com.lornevio.stubs.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher screen GMControlActivity with GMApplication under Robolectric, its platform being the
 * stand-in server on 127.0.0.1 (the SDK's setting lornevio.ConfigURL points the screen's key there). The first start
 * fetches the config; the second shows it, as the app's next start would. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreen {
	@Test
	public void start() throws Exception {
		PlatformServer server = new PlatformServer();
		System.setProperty("lornevio.ConfigURL", server.url());
		try {
			ActivityController<GMControlActivity> first = Robolectric.buildActivity(GMControlActivity.class).setup();
			for (int i = 0; i < 500 && GMStatic.getGMConfig().get("APIURL").isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			first.pause().stop().destroy();
			GMControlActivity screen = Robolectric.buildActivity(GMControlActivity.class).setup().get();
			EditText content = screen.findViewById(Res.getIdResIDByName(screen, "Content"));
			System.out.println("==== GMControlActivity (second start) ====");
			System.out.println(content.getText().toString().replace("\r", ""));
			System.out.println("==== buttons ====");
			print(screen.getWindow().getDecorView());
		} finally {
			System.clearProperty("lornevio.ConfigURL");
			server.stop();
		}
	}

	private static void print(View v) {
		if (v instanceof TextView && !(v instanceof EditText)) {
			System.out.println("[" + ((TextView) v).getText() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
