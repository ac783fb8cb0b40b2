// Stand-in for the Facebook SDK's GraphRequest (sign-in and ad service): answers from the user's login fields and the friends a test set.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private static final Map<String, JSONArray> friends = new HashMap<>();

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/** Tests only: the friends (JSON objects with id and name) that the user has. */
	public static void setFriends(String userId, JSONArray list) {
		friends.put(userId, list);
	}

	/** Answers on the main looper, as the real request does after its network call. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new GraphResponse(answer()));
			}
		});
	}

	// "/me" or "/{id}": the user's fields asked for; "/me/friends": {"data":[...]}; anything else or another user: refused.
	private JSONObject answer() {
		if (accessToken == null || graphPath == null) {
			return null;
		}
		String[] parts = graphPath.replaceFirst("^/", "").split("/");
		if (!parts[0].equals("me") && !parts[0].equals(accessToken.getUserId())) {
			return null;
		}
		try {
			if (parts.length == 1) {
				String asked = parameters == null ? null : parameters.getString("fields");
				JSONObject user = new JSONObject();
				for (String field : (asked == null ? "id,name" : asked).split(",")) {
					field = field.trim();
					if (field.equals("id")) {
						user.put("id", accessToken.getUserId());
					} else if (accessToken.fields.has(field)) {
						user.put(field, accessToken.fields.get(field));
					}
				}
				return user;
			}
			if (parts.length == 2 && parts[1].equals("friends")) {
				JSONArray list = friends.get(accessToken.getUserId());
				return new JSONObject().put("data", list == null ? new JSONArray() : list);
			}
		} catch (JSONException e) {
			return null;
		}
		return null;
	}
}
