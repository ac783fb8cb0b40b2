/*
 * Static helpers the SDK calls with a Context: package and network checks, the app's own version
 * code and signing-key hash, opening a URL in another activity, and reading text from assets or
 * any stream. Each method stands alone and keeps no state. GMConfig and GMAPI also rely on
 * readText to drain and close HTTP response streams.
 */
package com.lornevio.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Comm {
	/** 是否安装了指定包名的App */
	public static boolean checkApkExist(Context context, String packageName) {
		// A null or empty name counts as not installed, and PackageManager is not asked.
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			// Flags 0 only checks that the package exists; NameNotFoundException is the
			// not-installed signal.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 网络是否可用 */
	public static boolean checkNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both read as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 when this app's package info can't be found.
			return 0;
		}
	}

	/** 用系统浏览器打开链接 */
	public static void OpenDefaultBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this start an activity from a non-Activity context such as the application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** App签名的KeyHash（Facebook后台使用的SHA1 Base64） */
	public static String PrintKeyHash(Context context) {
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (info.signatures != null) {
				// Each signing certificate's digest is appended with no separator, so an app with
				// two signers yields two Base64 strings run together.
				for (Signature signature : info.signatures) {
					// "SHA" resolves to SHA-1 in the standard providers; NO_WRAP keeps each Base64
					// string on one line.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					sb.append(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
				}
			}
		} catch (Exception e) {
			// Any failure returns an empty string rather than a partial result.
			return "";
		}
		return sb.toString();
	}

	/** 读取assets中的文本文件 */
	public static String getAssetsFile(Context context, String fileName) {
		try {
			// readText closes the asset stream; a missing file or read error yields an empty
			// string.
			return readText(context.getAssets().open(fileName));
		} catch (Exception e) {
			return "";
		}
	}

	/** 读完并关闭流，按UTF-8返回文本 */
	public static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies chunks of up to 4096 bytes in order until read reports end of stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when reading or decoding throws, so the caller hands over
			// ownership of it.
			in.close();
		}
	}
}
