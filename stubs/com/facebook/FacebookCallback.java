// Stand-in for the Facebook SDK's FacebookCallback (sign-in and ad service).
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
