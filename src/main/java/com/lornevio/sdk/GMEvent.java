/*
 * Fetches one event's JSON from the platform through GMAPI and hands the text to the listener on
 * the main thread; any error, including a network failure, is passed on as an empty string.
 */
package com.lornevio.sdk;

import android.content.Context;

/**
 * GM活动：从平台读取活动信息（含Url）
 */
public class GMEvent {
	public interface Listener {
		void Callback(String Data);
	}

	private Context mContext;

	public GMEvent(Context context) {
		mContext = context;
	}

	/** Data为活动JSON，没有活动时为"" */
	public void getEvent(String EventId, final Listener listener) {
		new GMAPI(mContext).getEvent(EventId, new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object Data) {
				listener.Callback(Data.toString());
			}

			@Override
			public void OnError(String Msg) {
				listener.Callback("");
			}
		});
	}
}
