/*
 * Covers the SDK's payment paths against the PlatformServer stub: picking the pay screen, the web
 * pay screen's OpenView and ClosePay, the Google Play screen's balance, copy and close buttons,
 * Google Play billing through IabHelper, and a token app that is installed and then launched for a
 * result. login() saves a local user and installs record as the static GMApp.gmPayResult. That
 * way, results from screens built directly with Robolectric land in the same results list as
 * results from GMPay. Entries are "ok:" plus the order SN or "error:" plus a message, kept in
 * arrival order, and tests look orders up on the stub by stripping that prefix.
 */
package com.lornevio.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.lornevio.SdkTestBase;
import com.lornevio.base.Res;
import com.lornevio.sdk.ac.GMGooglePayActivity;
import com.lornevio.sdk.ac.GMOpenViewActivity;
import com.lornevio.sdk.ac.GMPayActivity;
import com.lornevio.stubs.PlatformServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PayTest extends SdkTestBase {
	/**
	 * Package of the token app. Its pay activity is this name plus ".Pay", and the same strings
	 * are put into the stub's config.
	 */
	private static final String TOKEN_APP = "com.lornevio.token";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();
	/**
	 * Turns every pay callback into one string, so a whole sequence can be checked with a single
	 * list comparison. For example, a success with data GM1 becomes "ok:GM1".
	 */
	private final GMInterface.GMPayResult record = new GMInterface.GMPayResult() {
		@Override
		public void OnSuccess(Object Data) {
			results.add("ok:" + Data);
		}

		@Override
		public void OnError(String Msg) {
			results.add("error:" + Msg);
		}
	};

	/**
	 * Registers payer01 with the given balance and stores it as the current login, without a sign
	 * or password. It also selects item gem1 and routes pay results to record. The balance checks
	 * later in this file depend on the value set here.
	 */
	private PlatformServer.Account login(long balance) {
		PlatformServer.Account a = server.addAccount("payer01", "secret01", 1003);
		a.balance = balance;
		ContentValues v = new ContentValues();
		v.put("UserId", a.id);
		v.put("UserKey", a.key);
		v.put("UserName", a.name);
		v.put("RegType", 1003);
		new GMUsersManage(ctx).Save(v);
		GMStatic.setItemCode("gem1");
		GMApp.gmPayResult = record;
		return a;
	}

	private void gmPay(GMApp gmApp) {
		gmApp.GMPay("gem1", "s1", "r1", "Role", 3, "x", record, 0, 0, 0);
	}

	/**
	 * Sets the payment mode the stub reports, calls GMPay and waits for the next started screen.
	 * The one-slot array carries the intent out of the lambda, because a lambda can only capture
	 * effectively final locals.
	 */
	private String payScreen(GMApp gmApp, int platformMode) throws Exception {
		server.paymentMode = platformMode;
		gmPay(gmApp);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
		return started[0].getComponent().getClassName();
	}

	@Test
	public void payModeComesFromThePlatformForGooglePlayPackagesOnly() throws Exception {
		// The config says 0, yet for a googleplay package the screen follows the stub's mode: 99
		// opens the web pay screen and 5 opens the Google Play screen. After the package type is
		// switched to www, mode 5 opens the web pay screen.
		server.config.put("PaymentMode", "0");
		GMApp gmApp = startGame("googleplay");
		assertEquals(GMPayActivity.class.getName(), payScreen(gmApp, 99));
		assertEquals(GMGooglePayActivity.class.getName(), payScreen(gmApp, 5));
		GMStatic.setPackageType("www");
		assertEquals(GMPayActivity.class.getName(), payScreen(gmApp, 5));
	}

	@Test
	public void payPageBridgeOpensViewsAndClosesWithTheResult() throws Exception {
		startGame("googleplay");
		PlatformServer.Account a = login(0);
		GMPayActivity pay = Robolectric.buildActivity(GMPayActivity.class).setup().get();
		String url = shadowOf((WebView) pay.findViewById(Res.getIdResIDByName(pay, "webView"))).getLastLoadedUrl();
		// The URL is passed as the failure message, so a mismatch shows the whole loaded address.
		assertTrue(url, url.startsWith(server.url() + "/pay?") && url.contains("ItemCode=gem1&") && url.contains("UserKey=" + a.key));
		pay.OpenView("http://127.0.0.1/help");
		Intent view = shadowOf(pay).getNextStartedActivityForResult().intent;
		assertEquals(GMOpenViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("http://127.0.0.1/help", view.getStringExtra("URL"));
		// ClosePay(0, "GM1") finishes at once and reports ok:GM1. ClosePay(1, "") on a second
		// screen reports error:fail, which ends the list in that order.
		pay.ClosePay(0, "GM1");
		assertTrue(pay.isFinishing());
		waitFor(() -> server.analysis.contains("PaymentResult:GM1"));
		Robolectric.buildActivity(GMPayActivity.class).setup().get().ClosePay(1, "");
		assertEquals(List.of("ok:GM1", "error:fail"), results);
	}

	private GMGooglePayActivity googlePay() {
		return Robolectric.buildActivity(GMGooglePayActivity.class).setup().get();
	}

	private static void click(Activity activity, String id) {
		activity.findViewById(Res.getIdResIDByName(activity, id)).performClick();
	}

	@Test
	public void googlePayScreenShowsTheUserCopiesTheIdAndCloses() throws Exception {
		startGame("googleplay");
		PlatformServer.Account a = login(500);
		GMGooglePayActivity pay = googlePay();
		TextView cash = pay.findViewById(Res.getIdResIDByName(pay, "text_cash"));
		assertEquals(a.id, ((TextView) pay.findViewById(Res.getIdResIDByName(pay, "text_UserId"))).getText().toString());
		// The balance arrives after a request, so the test waits until the screen shows 500 and
		// the stub has logged BalanceUnBrush.
		waitFor(() -> cash.getText().toString().equals("500") && server.analysis.contains("BalanceUnBrush"));
		click(pay, "btnCopy");
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ID:" + a.id, cm.getPrimaryClip().getItemAt(0).getText().toString());
		// Closing without paying is expected to report error:fail and nothing else.
		click(pay, "btnClose");
		waitFor(pay::isFinishing);
		assertEquals(List.of("error:fail"), results);
	}

	@Test
	public void balancePayChargesTheBalanceOrShowsTheRefusal() throws Exception {
		startGame("googleplay");
		PlatformServer.Account a = login(500);
		// Worked case: the balance is 500 and the price is 300, so the first balance pay leaves
		// 200 and marks the order paid. The order SN is the result with "ok:" removed.
		server.prices.put("gem1", 300L);
		click(googlePay(), "btnBalancePay");
		waitFor(() -> results.size() == 1);
		PlatformServer.Order o = server.orders.get(results.get(0).substring(3));
		assertEquals("paid", o.status);
		assertEquals(200, a.balance);
		// The second attempt needs 300 but only 200 is left, so the refusal toast appears and the
		// balance stays at 200. The pay result then arrives as error:fail.
		click(googlePay(), "btnBalancePay");
		waitFor(() -> "Insufficient balance".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(200, a.balance);
		waitFor(() -> results.size() == 2);
		assertEquals("error:fail", results.get(1));
	}

	/** The next pay result is a success whose order the platform settled for item through Google Play. */
	private void assertPaid(String item) throws Exception {
		// The count is taken before waiting, so results from earlier purchases in the same test
		// are skipped and results.get(n) is the first new entry.
		int n = results.size();
		waitFor(() -> results.size() > n);
		assertTrue(results.get(n), results.get(n).startsWith("ok:"));
		PlatformServer.Order o = server.orders.get(results.get(n).substring(3));
		assertEquals("paid", o.status);
		assertEquals(item, o.item);
		assertTrue(o.channelOrderSN.startsWith("GPA."));
	}

	/** A game's activity that hands activity results to the SDK's billing helper, as GMControlActivity does. */
	public static class Game extends Activity {
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			GMApp.mIabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Test
	public void googlePlayPurchaseSettlesTheOrderInEachPlace() throws Exception {
		server.config.put("isSelectPackage", "1");
		server.paymentMode = 1;
		// Instead of startGame, the test builds the Game activity and constructs GMApp directly.
		// It then waits until the fetched config shows isSelectPackage 1 before paying.
		game = Robolectric.buildActivity(Game.class).setup().get();
		GMApp gmApp = new GMApp(game, gameKey(), "googleplay", "1");
		waitFor(() -> GMStatic.getGMConfig().get("isSelectPackage").equals("1"));
		login(0);
		// setPaid is called before each of the three purchases, one for each entry point: GMPay,
		// the web pay screen's OpenGooglePlay and the Google Play screen's button.
		IabHelper.setPaid("gem1");
		gmPay(gmApp);
		assertPaid("gem1");
		IabHelper.setPaid("gem2");
		Robolectric.buildActivity(GMPayActivity.class).setup().get().OpenGooglePlay("gem2");
		assertPaid("gem2");
		IabHelper.setPaid("gem2");
		googlePay().Btn_OpenGooglePlay(null);
		assertPaid("gem2");
	}

	@Test
	public void unpaidGooglePlayPurchaseFailsWithoutCallingThePlatform() throws Exception {
		startGame("googleplay");
		login(0);
		// With no setPaid, the purchase_failure toast is expected. The stub's only order stays in
		// the created state with item gem1, which is the item selected in login rather than the
		// gem2 passed here, and no pay result is reported.
		Robolectric.buildActivity(GMPayActivity.class).setup().get().OpenGooglePlay("gem2");
		waitFor(() -> ctx.getString(Res.getStringResIDByName(ctx, "purchase_failure")).equals(ShadowToast.getTextOfLatestToast()));
		PlatformServer.Order o = server.orders.values().iterator().next();
		assertEquals(1, server.orders.size());
		assertEquals("gem1", o.item);
		assertEquals("created", o.status);
		assertEquals(List.of(), results);
	}

	/**
	 * Polls the for-result starts until one carries the token app's request code. Each poll takes
	 * one start off the queue, so launches with other request codes are dropped. The launch must
	 * target the .Pay view with ItemCode gem1.
	 */
	private Intent tokenAppStarted(Activity pay) throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			IntentForResult r = shadowOf(pay).getNextStartedActivityForResult();
			started[0] = r != null && r.requestCode == GMComm_TokenApp.TokenApp_RequestCode ? r.intent : null;
			return started[0] != null;
		});
		assertEquals(TOKEN_APP + ".Pay", started[0].getComponent().getClassName());
		assertEquals("gem1", started[0].getStringExtra("ItemCode"));
		return started[0];
	}

	/**
	 * Answers the token app launch with RESULT_OK and the launch's own OrderSN. If the SN is X,
	 * the channel SN sent is "T-X". The stub must then record the order as paid with that channel
	 * SN, and record must have received ok:X.
	 */
	private void tokenAppPays(Activity pay, Intent started) throws Exception {
		String sn = started.getStringExtra("OrderSN");
		shadowOf(pay).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("OrderSN", sn)
				.putExtra("ChannelOrderSN", "T-" + sn).putExtra("OriginalJson", "{}"));
		waitFor(() -> results.contains("ok:" + sn));
		assertEquals("paid", server.orders.get(sn).status);
		assertEquals("T-" + sn, server.orders.get(sn).channelOrderSN);
	}

	@Test
	public void tokenAppIsDownloadedAndAwaitedOrStartedAndItsAnswerSettlesTheOrder() throws Exception {
		server.config.put("TokenAppPackage", TOKEN_APP).put("TokenAppView", TOKEN_APP + ".Pay").put("PaymentMode", "3");
		startGame("googleplay");
		login(0);
		GMPayActivity web = Robolectric.buildActivity(GMPayActivity.class).setup().get();
		// The token app is not installed yet, so OpenTokeAppPay is expected to start an APK
		// install view. The file behind that view must hold exactly the stub's tokenApp bytes.
		web.OpenTokeAppPay("gem2");
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(web).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(server.tokenApp, Files.readAllBytes(Paths.get(install[0].getData().getPath())));
		// The package is registered with the shadow package manager, and the main looper is idled
		// for a second so tasks posted within that time run. The test expects one of those tasks
		// to launch the newly installed token app for a result.
		PackageInfo app = new PackageInfo();
		app.packageName = TOKEN_APP;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = TOKEN_APP;
		shadowOf(ctx.getPackageManager()).installPackage(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tokenAppPays(web, tokenAppStarted(web));
		// With the app already installed, the Google Play screen's button is expected to launch it
		// directly, with no install step.
		GMGooglePayActivity pay = googlePay();
		pay.Btn_OpenGooglePlay(null);
		tokenAppPays(pay, tokenAppStarted(pay));
	}
}
