/*
 * Tests start-up behaviour: storing the decoded game key, fetching and keeping platform config,
 * forced updates, the local login history, RegType labels and crash log handling. Each test runs
 * against the server from SdkTestBase. The crash upload test also starts an FTP server on a free
 * port with an empty root directory.
 */
package com.lornevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.lornevio.SdkTestBase;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

public class InitTest extends SdkTestBase {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void initStoresTheKeyAndFetchesTheConfig() throws Exception {
		server.config.put("PaymentMode", "2");
		startGame("");
		GMData data = new GMData(ctx);
		assertEquals("200002", data.get("GameId"));
		assertEquals("play-key", data.get("GooglePlayKey"));
		// An empty package type is stored as googleplay.
		assertEquals("googleplay", GMStatic.getPackageType());
		assertEquals("wx-test", GMStatic.getWXAppId());
		// Config values arrive as strings and are read back as ints.
		assertEquals(2, GMStatic.getGMConfig().getPaymentMode());
		// Starting the game also reports an activation event.
		waitFor(() -> server.analysis.contains("AdWords_activation"));
	}

	@Test
	public void nextStartForcesAnUpdate() throws Exception {
		server.config.put("ForcedUpdateInfo", new JSONObject()
				.put("isUpdateClient", 1).put("UpdateMiniTargetVersion", 1).put("UpdateClientUrl", "market://x").toString());
		// The first start stores the update info, and the second start acts on it.
		startGame("googleplay");
		startGame("googleplay");
		SecurityManager old = System.getSecurityManager();
		// This SecurityManager turns System.exit into an exception so the test JVM survives the
		// forced quit, while every other permission check passes.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) { }

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Three seconds of looper time let the delayed update step run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		} finally {
			System.setSecurityManager(old);
			// isUpdateClient is a static flag, and resetting it by reflection keeps later tests
			// from starting in update mode.
			Field updating = GMApp.class.getDeclaredField("isUpdateClient");
			updating.setAccessible(true);
			updating.setInt(null, 0);
		}
		assertEquals("market://x", shadowOf(game).getNextStartedActivity().getDataString());
		// The update opens the market URL and then kills the process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void configDefaultsAndAFailedFetchKeepsTheStoredConfig() throws Exception {
		GMConfig config = GMStatic.getGMConfig();
		// Defaults before any fetch: registration open, privacy notice off and an empty user
		// domain.
		assertEquals(1, config.getOpenRegister());
		assertEquals(0, config.getisShowPrivacy());
		assertEquals("", config.getAppUserDomain());
		server.config.put("OpenRegister", "0");
		startGame("googleplay");
		// With the server stopped, CheckVersion fails, and the OpenRegister=0 fetched earlier must
		// remain, including in the printConfig output.
		server.stop();
		config.CheckVersion();
		Thread.sleep(500);
		assertEquals(0, config.getOpenRegister());
		assertTrue(config.printConfig().contains("OpenRegister=0\r\n"));
	}

	@Test
	public void latestLoginWinsAndTheWhereClauseApplies() throws Exception {
		GMUsersManage users = new GMUsersManage(ctx);
		// With no saved user, the key is empty.
		assertEquals("", users.getLoginUserKey());
		save(users, "1", "acc", 1003);
		save(users, "2", "guest", 1001);
		// User 2 was saved last, so it is current, while the where clause still picks user 1 by
		// its RegType.
		assertEquals(2, users.getLoginUserId());
		assertEquals("acc", users.getCurrentLogin("RegType='1003'").get("UserName"));
		// Saving user 1 again updates its LoginTime, so it becomes current without adding a second
		// row.
		save(users, "1", "acc", 1003);
		assertEquals(1, users.getLoginUserId());
		// Spaces around the where clause do no harm, and afterwards no 1003 user is left.
		users.deleteUserLogin(" UserId=1 ");
		assertEquals(0, users.GetUserList(1003, 10).size());
	}

	private static void save(GMUsersManage users, String id, String name, int regType) throws InterruptedException {
		ContentValues v = new ContentValues();
		v.put("UserId", id);
		v.put("UserKey", "key" + id);
		v.put("UserName", name);
		v.put("RegType", regType);
		users.Save(v);
		// A resaved row keeps its older rowid, so only a later LoginTime can put it first, and the
		// pause keeps consecutive times apart.
		Thread.sleep(2);
	}

	@Test
	public void regTypeTexts() {
		assertEquals("Guest", Res.getRegTypeText(ctx, 1001));
		assertEquals("Account", Res.getRegTypeText(ctx, 1003));
		// An unknown RegType yields the text unknown.
		assertEquals("unknown", Res.getRegTypeText(ctx, 5));
	}

	@Test
	public void crashHandlerWritesTheLog() throws Exception {
		File log = new File(CrashHandler.LOG_FILE);
		log.delete();
		CrashHandler.getInstance().init(ctx);
		// Calling uncaughtException directly writes the exception into LOG_FILE without ending the
		// test.
		CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: boom"));
		log.delete();
	}

	@Test
	public void crashLogIsUploadedThenDeleted() throws Exception {
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.setFileSystem(fs);
		ftp.addUserAccount(new UserAccount("crash", "secret", "/"));
		ftp.start();
		try {
			// With status 1 the log is uploaded into /Android; with status 0 it is deleted without
			// an upload.
			assertEquals(1, uploads(fs, ftp, 1));
			assertEquals(0, uploads(fs, ftp, 0));
		} finally {
			ftp.stop();
		}
	}

	private int uploads(UnixFakeFileSystem fs, FakeFtpServer ftp, int status) throws Exception {
		File log = new File(CrashHandler.LOG_FILE);
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "crash".getBytes());
		server.config.put("GMCrashLogStatus", String.valueOf(status)).put("FTPHost", "127.0.0.1")
				.put("FTPPort", String.valueOf(ftp.getServerControlPort())).put("FTPUser", "crash").put("FTPPassword", "secret");
		startGame("googleplay");
		// Eight seconds of looper time cover the delay before the crash log is handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		waitFor(() -> !log.exists());
		int n = fs.exists("/Android") ? fs.listFiles("/Android").size() : 0;
		if (n > 0) {
			// The uploaded file is removed so the next call counts from zero.
			fs.delete("/Android/" + fs.listNames("/Android").get(0));
		}
		return n;
	}
}
