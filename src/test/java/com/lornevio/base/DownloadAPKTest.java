/*
 * Tests DownloadAPK against a local HTTP server on a free port that serves a 100000-byte body at
 * one path. Each test shows a horizontal progress dialog and runs the download. It then pumps the
 * main looper until the end callback fires or ten seconds pass, and checks that the dialog was
 * closed. A served file must arrive whole with progress 100, and a missing path must end with a
 * null file.
 */
package com.lornevio.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadAPKTest {
	private final byte[] body = new byte[100000];
	private HttpServer server;
	private String base;
	private boolean ended;
	private File downloaded;

	@Before
	public void serve() throws Exception {
		// Byte values cycle through 0..255, so a misplaced or dropped chunk changes the content
		// the test compares.
		for (int i = 0; i < body.length; i++) body[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/TokenApp.apk", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private ProgressDialog download(String url) throws Exception {
		ProgressDialog pBar = new ProgressDialog(Robolectric.setupActivity(Activity.class));
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.setMax(100);
		pBar.show();
		new DownloadAPK(pBar, file -> { ended = true; downloaded = file; }).execute(url);
		// The end callback runs through the main looper, so the looper must be idled for ended to
		// become true.
		for (long end = System.currentTimeMillis() + 10000; !ended && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ended);
		assertFalse(pBar.isShowing());
		return pBar;
	}

	@Test
	public void downloadsServedFile() throws Exception {
		ProgressDialog pBar = download(base + "/TokenApp.apk");
		assertEquals("TokenApp.apk", downloaded.getName());
		assertArrayEquals(body, Files.readAllBytes(downloaded.toPath()));
		assertEquals(100, pBar.getProgress());
	}

	@Test
	public void failingUrlGivesNull() throws Exception {
		download(base + "/missing.apk");
		assertNull(downloaded);
	}
}
