/*
 * Game configuration kept as key-value strings in a GMConfig table of the shared SDK database.
 * CheckVersion fetches ConfigURL/config/<GameId>.json on a background thread, replaces the whole
 * table with its top-level keys in one transaction, and then releases requests queued in GMAPI;
 * awaitFetch lets GMAPI wait for that thread. Readers see the last saved config, or empty strings
 * and defaults when none has been saved, and typed getters parse numbers with a fallback.
 */
package com.lornevio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lornevio.base.Comm;
import com.lornevio.base.GMData;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 游戏配置：从ConfigURL获取，保存在本地表中，下次启动时仍可使用
 */
public class GMConfig {
	/**
	 * Most recent fetch thread, read by awaitFetch from other threads; each CheckVersion call
	 * replaces it.
	 */
	private static Thread fetch;
	private Context mContext;

	public GMConfig(Context context) {
		mContext = context;
	}

	public SQLiteDatabase getDB() {
		SQLiteDatabase db = GMData.openDatabase(mContext);
		db.execSQL("CREATE TABLE IF NOT EXISTS GMConfig (ConfigKey TEXT PRIMARY KEY, ConfigValue TEXT)");
		return db;
	}

	/**
	 * 后台线程获取最新配置，失败时保留本地配置
	 */
	public void CheckVersion() {
		// With ConfigURL X and GameId 12 the request goes to X/config/12.json.
		final String url = String.format("%s/config/%s.json", GMStatic.getConfigURL(), GMStatic.getGameId());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// Save runs only after a full download and parse, so a failed request or bad
					// JSON leaves the stored config as it was.
					Save(new JSONObject(Comm.readText(conn.getInputStream())));
					// Queued requests are released only after a successful save, so they read the
					// new APIURL.
					GMAPI.sendPending(mContext);
				} catch (Exception e) {
					Log.e("GMConfig", "GMLog_ CheckVersion Error:" + e.getMessage());
				}
			}
		});
		fetch = thread;
		thread.start();
	}

	/**
	 * 等待正在进行的配置获取（平台接口地址来自配置）
	 */
	static void awaitFetch() {
		Thread thread = fetch;
		if (thread != null) {
			try {
				// Waits at most 15 seconds, after which callers go on with the stored config; an
				// interrupt restores the flag and ends the wait.
				thread.join(15000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void Save(JSONObject json) {
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			// Deleting first makes the table mirror the latest JSON, so keys missing from it
			// disappear; if an insert throws, ending without setTransactionSuccessful rolls back
			// to the old rows.
			db.delete("GMConfig", null, null);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				ContentValues v = new ContentValues();
				v.put("ConfigKey", key);
				// optString turns numbers and nested values into text, e.g. 30 is stored as "30".
				v.put("ConfigValue", json.optString(key));
				db.insert("GMConfig", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public String get(String key) {
		Cursor c = getDB().rawQuery("SELECT ConfigValue FROM GMConfig WHERE ConfigKey=?", new String[]{key});
		try {
			// A missing key or a NULL value reads as an empty string, never null.
			return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	public Map<String, String> getConfig() {
		// TreeMap sorts the keys, so printConfig lists them alphabetically as key=value lines
		// ending in CRLF.
		Map<String, String> config = new TreeMap<String, String>();
		Cursor c = getDB().rawQuery("SELECT ConfigKey, ConfigValue FROM GMConfig", null);
		while (c.moveToNext()) {
			config.put(c.getString(0), c.getString(1));
		}
		c.close();
		return config;
	}

	public String printConfig() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : getConfig().entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Trims before parsing: " 5 " gives 5, while an empty or non-numeric value returns def.
	 */
	private int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public int getLogin_videobgMode() { return getInt("Login_videobgMode", 0); }
	public String getLogin_videobgUrl() { return get("Login_videobgUrl"); }
	/** 登录有效时间（秒），默认30天 */
	public int getLoginTimeout() { return getInt("LoginTimeout", 2592000); }
	public int getisShowPrivacy() { return getInt("isShowPrivacy", 0); }
	public int getPaymentMode() { return getInt("PaymentMode", 0); }
	public String getGMWebSiteURL() { return get("GMWebSiteURL"); }
	public String getForcedUpdateInfo() { return get("ForcedUpdateInfo"); }
	public int getGMCrashLogStatus() { return getInt("GMCrashLogStatus", 0); }
	/**
	 * Registration and guest login default to 1 (on) when unset, unlike most flags here, which
	 * default to 0.
	 */
	public int getOpenRegister() { return getInt("OpenRegister", 1); }
	public int getOpenGuest() { return getInt("OpenGuest", 1); }
	public int getisOpenWechat() { return getInt("isOpenWechat", 0); }
	public String getundisplayWechatVersion() { return get("undisplayWechatVersion"); }
	public String getAppUserDomain() { return get("AppUserDomain"); }
	public String getSystemId() { return get("SystemId"); }
}
