/*
 * Robolectric tests drive the SDK's dialogs, its web view screen and its JavaScript bridge inside
 * test activities, then check what the user would see or what result the activity returns. Dialogs
 * are reached through ShadowDialog or by searching a dialog window's views for their text. Toasts
 * and activity results are read back through Robolectric's shadows. The last two tests check one
 * contract from two sides: closing the web screen and finishing a registration both finish the
 * activity with RESULT_OK and put their data in the result intent.
 */
package com.lornevio.sdk.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lornevio.base.Res;
import com.lornevio.sdk.ac.AndroidJavaScript;
import com.lornevio.sdk.ac.GMOpenViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

	/**
	 * Gives the first view in the dialog's window whose text contains the given text, ignoring
	 * case, so "OK" would also match any longer label containing those letters. When nothing
	 * matches, get(0) throws IndexOutOfBoundsException, which fails the test before any
	 * assertNotNull runs.
	 */
	private static View button(Dialog d, String text) {
		ArrayList<View> found = new ArrayList<>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void gmDialogShowsAndDismisses() {
		Activity a = Robolectric.setupActivity(Activity.class);
		GMDialog dialog = new GMDialog(a);
		// Dismiss is called here before anything is shown, and again at the end after the dialog
		// is already gone. The test passes only if both calls return without throwing.
		dialog.dismiss();
		dialog.Task("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		dialog.LoadShow("Loading");
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		dialog.dismiss();
		assertFalse(shown.isShowing());
		dialog.dismiss();
	}

	@Test
	public void commomDialogAnswersConfirmAndCancel() {
		Activity a = Robolectric.setupActivity(Activity.class);
		final List<Boolean> answers = new ArrayList<>();
		CommomDialog.OnCloseListener l = new CommomDialog.OnCloseListener() {
			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				answers.add(confirm);
				dialog.dismiss();
			}
		};
		CommomDialog d = new CommomDialog(a, 0, "Upgrade?", l).setTitle("Tip");
		d.show();
		assertNotNull(button(d, "Tip"));
		assertNotNull(button(d, "Upgrade?"));
		button(d, "OK").performClick();
		assertFalse(d.isShowing());
		// Unlike the first listener, this one never dismisses. The isShowing check after Cancel
		// therefore shows that the dialog closes itself on cancel.
		CommomDialog c = new CommomDialog(a, 0, "Upgrade?", new CommomDialog.OnCloseListener() {
			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				answers.add(confirm);
			}
		});
		c.show();
		button(c, "Cancel").performClick();
		assertFalse(c.isShowing());
		// The order matters: OK on the first dialog adds true, then Cancel on the second adds
		// false.
		assertEquals(List.of(true, false), answers);
	}

	@Test
	public void openViewLoadsUrlAndAnswersRequestCodeOnClose() {
		Intent it = new Intent().putExtra("URL", "http://127.0.0.1/event?id=1").putExtra("RequestCode", 1002);
		Activity a = Robolectric.buildActivity(GMOpenViewActivity.class, it).setup().get();
		GMWebView web = a.findViewById(Res.getIdResIDByName(a, "webView"));
		assertEquals("http://127.0.0.1/event?id=1", shadowOf(web).getLastLoadedUrl());
		// menu overlay -> menu bar -> close button (last)
		ViewGroup menu = (ViewGroup) ((ViewGroup) web.getChildAt(1)).getChildAt(0);
		menu.getChildAt(menu.getChildCount() - 1).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The request code sent in the start intent comes back unchanged as an extra of the result
		// intent.
		assertEquals(1002, shadowOf(a).getResultIntent().getIntExtra("RequestCode", 0));
	}

	@Test
	public void registerDoneHandsAccountBack() {
		Activity a = Robolectric.setupActivity(Activity.class);
		new AndroidJavaScript(a, null, 1000).RegisterDone("player01", "secret01");
		// The main looper is idled so that work RegisterDone posted to the main thread runs before
		// the checks. Without this, the activity may not be finishing yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("player01", r.getStringExtra("UserName"));
		assertEquals("secret01", r.getStringExtra("Password"));
	}
}
