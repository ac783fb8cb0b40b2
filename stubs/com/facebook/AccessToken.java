// Stand-in for the Facebook SDK's AccessToken (sign-in and ad service): the signed-in user and the fields login gave.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
	private static AccessToken current;
	private final String userId;
	final JSONObject fields;

	public AccessToken(String userId, JSONObject fields) {
		this.userId = userId;
		this.fields = fields;
	}

	public String getUserId() {
		return userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
