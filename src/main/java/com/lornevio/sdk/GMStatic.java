/*
 * Process-wide static state for the SDK: the Context that the factory getters wrap, the
 * first-login flag, identifiers set by the game, and the current role. Fields start as empty
 * strings or 0 and are plain statics with no locking, so readers see whatever the last setter
 * stored. GMAPI reads them each time it builds a request.
 */
package com.lornevio.sdk;

import android.content.Context;

import com.lornevio.base.GMData;

/**
 * SDK共享状态
 */
public class GMStatic {
	/**
	 * Must be set before getGMConfig, getGMData or getGMAppsflyer are used, since each call wraps
	 * it in a new object.
	 */
	public static Context mContext;
	/** 首次登录需要把UserId/UserSign交给游戏 */
	public static boolean isFirstLogin = true;

	/**
	 * GMAPI.roleParams sends these role fields with order creation, balance payment and the pay
	 * URL.
	 */
	private static String RoleId = "", RoleName = "", ServerId = "", Extra = "", ItemCode = "";
	private static String PackageType = "", GameId = "", ChannelId = "", ConfigURL = "", WXAppId = "";
	private static int RoleLevel = 0;

	public static GMConfig getGMConfig() { return new GMConfig(mContext); }
	public static GMData getGMData() { return new GMData(mContext); }
	public static GMAppsflyer getGMAppsflyer() { return new GMAppsflyer(mContext); }

	public static String getRoleId() { return RoleId; }
	public static void setRoleId(String roleId) { RoleId = roleId; }
	public static String getRoleName() { return RoleName; }
	public static void setRoleName(String roleName) { RoleName = roleName; }
	public static int getRoleLevel() { return RoleLevel; }
	public static void setRoleLevel(int roleLevel) { RoleLevel = roleLevel; }
	public static String getServerId() { return ServerId; }
	public static void setServerId(String serverId) { ServerId = serverId; }
	public static String getExtra() { return Extra; }
	public static void setExtra(String extra) { Extra = extra; }
	public static String getItemCode() { return ItemCode; }
	public static void setItemCode(String itemCode) { ItemCode = itemCode; }
	public static String getPackageType() { return PackageType; }
	public static void setPackageType(String packageType) { PackageType = packageType; }
	public static String getGameId() { return GameId; }
	public static void setGameId(String gameId) { GameId = gameId; }
	public static String getChannelId() { return ChannelId; }
	public static void setChannelId(String channelId) { ChannelId = channelId; }
	/** 系统属性lornevio.ConfigURL可把配置地址指向其他服务器（如本机的测试平台） */
	public static String getConfigURL() { return System.getProperty("lornevio.ConfigURL", ConfigURL); }
	/**
	 * The value set here is used only while the system property is not defined.
	 */
	public static void setConfigURL(String configURL) { ConfigURL = configURL; }
	public static String getWXAppId() { return WXAppId; }
	public static void setWXAppId(String wxAppId) { WXAppId = wxAppId; }
}
