/*
 * Wraps the Facebook SDK to share a Play Store link to this app, invite friends with a referrer
 * parameter, and list the user's friends. Share and Invite need the context to be an Activity.
 * Share results arrive only if the host forwards onActivityResult to FBCallbackManager; each
 * result is mapped to FBResult, and a cancel is reported as the error "cancel".
 */
package com.lornevio.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook 分享、邀请、好友（结果经 FBCallbackManager 从 onActivityResult 回来）
 */
public class GMFBInit {
	private Context mContext;
	/**
	 * Created once per instance; callbacks registered on it fire only when this same manager
	 * receives onActivityResult.
	 */
	public CallbackManager FBCallbackManager;

	public interface FBResult {
		void OnSuccess(Object Data);

		void OnError(String Msg);
	}

	public GMFBInit(Context context) {
		mContext = context;
		FBCallbackManager = CallbackManager.Factory.create();
	}

	/**
	 * 分享游戏链接，Content 为附带的文字；成功时 Data 为贴文Id
	 */
	public void Share(String Content, final FBResult result) {
		ShareDialog shareDialog = new ShareDialog((Activity) mContext);
		shareDialog.registerCallback(FBCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result r) {
				// A null post id is passed on as an empty string.
				result.OnSuccess(r.getPostId() == null ? "" : r.getPostId());
			}

			@Override
			public void onCancel() {
				result.OnError("cancel");
			}

			@Override
			public void onError(FacebookException e) {
				result.OnError(e.getMessage());
			}
		});
		shareDialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(getGameUrl())).setQuote(Content).build());
	}

	/**
	 * 邀请好友：分享带邀请人Id的游戏链接
	 */
	public void Invite(String UserId) {
		// Adds referrer=<UserId> to the store link so the link carries the inviter; no callback is
		// registered, so the outcome is not reported.
		Uri link = Uri.parse(getGameUrl()).buildUpon().appendQueryParameter("referrer", UserId).build();
		new ShareDialog((Activity) mContext).show(new ShareLinkContent.Builder().setContentUrl(link).build());
	}

	/**
	 * 已登录Facebook用户的好友；Data 为 [{"id":..,"name":..}] 的JSON文字
	 */
	public void getFriends(final FBResult result) {
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name");
		// Uses the current access token, so the user must already be logged in to Facebook; the
		// request runs asynchronously.
		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", parameters, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				JSONObject json = response.getJSONObject();
				JSONArray friends = json == null ? null : json.optJSONArray("data");
				// An error response and a body without a data array both count as failure.
				if (friends == null) {
					result.OnError("Facebook friends request failed");
				} else {
					result.OnSuccess(friends.toString());
				}
			}
		}).executeAsync();
	}

	private String getGameUrl() {
		// The link points to this app's Play Store page, found by package name.
		return "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
	}
}
