/*
 * Shows short toasts and keeps at most one loading dialog open; LoadShow closes any open one
 * first, and dismiss always clears the reference.
 */
package com.lornevio.sdk.module;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class GMDialog {
	private Context mContext;
	private ProgressDialog mLoading; //载入中弹窗

	public GMDialog(Context context) {
		mContext = context;
	}

	//短提示
	public void Task(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	//显示载入中弹窗
	public void LoadShow(String msg) {
		dismiss();
		mLoading = ProgressDialog.show(mContext, "", msg);
	}

	//关闭载入中弹窗，没有打开时不做任何事
	public void dismiss() {
		if (mLoading != null && mLoading.isShowing()) {
			mLoading.dismiss();
		}
		mLoading = null;
	}
}
