/*
 * A confirm/cancel dialog built entirely in code, holding a title, a message and two buttons whose
 * tag is true for OK and false for Cancel. Both buttons share one onClick, which passes the tag to
 * the listener. setTitle works before or after the views exist, because onCreate reads the stored
 * title and later calls update the view directly.
 */
package com.lornevio.sdk.module;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommomDialog extends Dialog implements View.OnClickListener {
	private String content;
	/**
	 * Empty by default, so the title view shows no text if setTitle is never called.
	 */
	private String title = "";
	private OnCloseListener listener;
	private TextView titleTxt;

	public interface OnCloseListener {
		void onClick(Dialog dialog, boolean confirm);
	}

	public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
		super(context, themeResId);
		this.content = content;
		this.listener = listener;
	}

	public CommomDialog setTitle(String title) {
		this.title = title;
		if (titleTxt != null) {
			titleTxt.setText(title);
		}
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context ctx = getContext();
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 30, 40, 20);

		titleTxt = new TextView(ctx);
		titleTxt.setTextSize(18);
		titleTxt.setText(title);
		layout.addView(titleTxt);

		TextView contentTxt = new TextView(ctx);
		contentTxt.setPadding(0, 20, 0, 20);
		contentTxt.setText(content);
		layout.addView(contentTxt);

		LinearLayout buttons = new LinearLayout(ctx);
		buttons.setGravity(Gravity.END);
		Button cancelTxt = new Button(ctx);
		cancelTxt.setText(android.R.string.cancel);
		cancelTxt.setTag(false);
		cancelTxt.setOnClickListener(this);
		buttons.addView(cancelTxt);
		Button submitTxt = new Button(ctx);
		submitTxt.setText(android.R.string.ok);
		submitTxt.setTag(true);
		submitTxt.setOnClickListener(this);
		buttons.addView(submitTxt);
		layout.addView(buttons);

		setContentView(layout);
	}

	//确定由监听者决定是否关闭；取消直接关闭
	@Override
	public void onClick(View v) {
		// The Boolean tag set in onCreate tells the two buttons apart; a view without that tag
		// would throw here.
		boolean confirm = (Boolean) v.getTag();
		if (listener != null) {
			listener.onClick(this, confirm);
		}
		if (!confirm) {
			dismiss();
		}
	}
}
