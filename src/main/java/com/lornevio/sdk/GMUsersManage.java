/*
 * Keeps a local history of logged-in users in a GMUsers table, with one row per UserId, inside the
 * database that GMData opens. Every access goes through getDB, which creates the table if needed,
 * so callers need no setup order. Save stamps each row with the current time. Every read orders by
 * LoginTime, then by rowid, newest first, so the most recently saved user is the current login,
 * and the key, id and role helpers all read that first row.
 */
package com.lornevio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lornevio.base.GMData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地登录记录
 */
public class GMUsersManage {
	private Context mContext;

	public GMUsersManage(Context context) {
		mContext = context;
	}

	public SQLiteDatabase getDB() {
		SQLiteDatabase db = GMData.openDatabase(mContext);
		db.execSQL("CREATE TABLE IF NOT EXISTS GMUsers (UserId TEXT PRIMARY KEY, UserSign TEXT, UserKey TEXT,"
				+ " UserName TEXT, Password TEXT, RegType INTEGER, LoginTime INTEGER, RoleName TEXT, RoleLevel INTEGER)");
		return db;
	}

	/**
	 * 保存登录用户（按UserId新增或更新），记录登录时间
	 */
	public void Save(ContentValues user) {
		user.put("LoginTime", System.currentTimeMillis());
		SQLiteDatabase db = getDB();
		// update returns the number of rows changed, and zero means this UserId has no row yet, so
		// the values are inserted instead.
		if (db.update("GMUsers", user, "UserId=?", new String[]{user.getAsString("UserId")}) == 0) {
			db.insert("GMUsers", null, user);
		}
	}

	private ArrayList<Map<String, String>> query(String where, String[] args, int max) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// An empty or blank where clause selects all rows, and rowid breaks ties when two saves
		// fall in the same millisecond.
		String sql = "SELECT * FROM GMUsers" + (where == null || where.trim().length() == 0 ? "" : " WHERE " + where)
				+ " ORDER BY LoginTime DESC, rowid DESC LIMIT " + max;
		Cursor c = getDB().rawQuery(sql, args);
		while (c.moveToNext()) {
			Map<String, String> user = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// NULL columns become empty strings, so a lookup returns null only for a column
				// that does not exist.
				user.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
			}
			list.add(user);
		}
		c.close();
		return list;
	}

	/**
	 * 最近一次登录的用户，where为附加条件（""为不限）；没有时返回空Map
	 */
	public Map<String, String> getCurrentLogin(String where) {
		ArrayList<Map<String, String>> list = query(where, null, 1);
		return list.size() > 0 ? list.get(0) : new HashMap<String, String>();
	}

	public ArrayList<Map<String, String>> GetUserList(int RegType, int max) {
		return query("RegType=?", new String[]{String.valueOf(RegType)}, max);
	}

	public void deleteUserLogin(String where) {
		getDB().execSQL("DELETE FROM GMUsers WHERE " + where);
	}

	public String getLoginUserKey() {
		String key = getCurrentLogin("").get("UserKey");
		return key == null ? "" : key;
	}

	public long getLoginUserId() {
		String id = getCurrentLogin("").get("UserId");
		// With no saved user the Map is empty, get returns null and the id is 0; a non-numeric id
		// makes Long.parseLong throw NumberFormatException.
		return id == null || id.length() == 0 ? 0 : Long.parseLong(id);
	}

	public void SaveRoleInfo(String RoleName, int RoleLevel) {
		String UserId = getCurrentLogin("").get("UserId");
		if (UserId == null) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("RoleName", RoleName);
		v.put("RoleLevel", RoleLevel);
		getDB().update("GMUsers", v, "UserId=?", new String[]{UserId});
	}
}
