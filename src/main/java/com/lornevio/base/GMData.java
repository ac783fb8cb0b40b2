/*
 * Key-value string store in a GMData table inside a SQLite database that the SDK shares through
 * openDatabase. One static helper is kept for the current application context and, if a different
 * context arrives, the old helper is closed and replaced. get, set and getAll all go through
 * getDB, which creates the table on first use, so the helper's onCreate declares no schema.
 */
package com.lornevio.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK本地键值表（游戏Key的字段、统计标记、礼包码等）
 */
public class GMData {
	private static final String DB_NAME = "lornevio.db";
	/**
	 * Guarded by the class lock in openDatabase; helperContext records which context this helper
	 * was built for.
	 */
	private static SQLiteOpenHelper helper;
	private static Context helperContext;
	private Context mContext;

	public GMData(Context context) {
		mContext = context;
	}

	/**
	 * SDK共用的本地数据库
	 */
	public static synchronized SQLiteDatabase openDatabase(Context context) {
		// The application context ties the helper to the process rather than to one Activity; a
		// context without one is used as it is.
		Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
		if (helper == null || helperContext != app) {
			if (helper != null) {
				helper.close();
			}
			helperContext = app;
			// Version 1 with empty onCreate and onUpgrade: each caller creates its own table with
			// CREATE TABLE IF NOT EXISTS.
			helper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) { }

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
			};
		}
		return helper.getWritableDatabase();
	}

	public SQLiteDatabase getDB() {
		SQLiteDatabase db = openDatabase(mContext);
		db.execSQL("CREATE TABLE IF NOT EXISTS GMData (DataKey TEXT PRIMARY KEY, DataValue TEXT)");
		return db;
	}

	public String get(String key) {
		Cursor c = getDB().rawQuery("SELECT DataValue FROM GMData WHERE DataKey=?", new String[]{key});
		try {
			// Returns null for a missing key, unlike GMConfig.get, which returns an empty string.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void set(String key, String value) {
		ContentValues v = new ContentValues();
		v.put("DataKey", key);
		v.put("DataValue", value);
		// CONFLICT_REPLACE makes set an upsert on the DataKey primary key, so setting the same key
		// again overwrites the old value.
		getDB().insertWithOnConflict("GMData", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Map<String, String> getAll() {
		Map<String, String> all = new HashMap<String, String>();
		Cursor c = getDB().rawQuery("SELECT DataKey, DataValue FROM GMData", null);
		while (c.moveToNext()) {
			all.put(c.getString(0), c.getString(1));
		}
		c.close();
		return all;
	}
}
