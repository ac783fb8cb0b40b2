// Stand-in for the Facebook SDK's LoginManager (sign-in and ad service): the login screen's answer intent carries the user.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	private static final int REQUEST_CODE = 0xface;
	private static final String[] FIELDS = {"name", "email", "token_for_business"};
	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	/** Starts the login screen; it answers through CallbackManager.onActivityResult. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// The public LoginManager runs its own login screen. This stub only sends a bare intent,
		// and the screen that answers must put the user's id and the FIELDS extras in its result.
		Intent intent = new Intent("com.facebook.LOGIN");
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
					return true;
				}
				String id = data == null ? null : data.getStringExtra("id");
				if (resultCode != Activity.RESULT_OK || id == null || id.isEmpty()) {
					callback.onError(new FacebookException("Facebook login answered without a user"));
					return true;
				}
				JSONObject fields = new JSONObject();
				try {
					for (String field : FIELDS) {
						if (data.hasExtra(field)) {
							fields.put(field, data.getStringExtra(field));
						}
					}
				} catch (JSONException e) {
					callback.onError(new FacebookException(e.getMessage()));
					return true;
				}
				AccessToken token = new AccessToken(id, fields);
				AccessToken.setCurrentAccessToken(token);
				callback.onSuccess(new LoginResult(token));
				return true;
			}
		});
	}
}
