/*
 * Ignores the video's own size and measures to whatever the parent's measure specs allow.
 */
package com.lornevio.sdk.module;

import android.content.Context;
import android.widget.VideoView;

//视频背景：铺满父布局，不保持视频比例
public class CustomVideoView extends VideoView {

	public CustomVideoView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
