/*
 * Greets the currently logged-in user and, after a short countdown, returns the user's id and sign
 * to the caller. InitData reads the current login, fills in the labels and starts TimeOutRunGame,
 * whose Timer thread counts down and posts UI updates through a shared Handler. The buttons cancel
 * the countdown, then either finish at once or open the account page or the account-switching
 * screen. When those screens return, onActivityResult shows this screen again and reruns InitData.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMUsersManage;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GMWecomeActivity extends Activity {
	/**
	 * Handler() binds to the looper of the thread that first loads this class, and the timer
	 * thread posts its UI work through it.
	 */
	private static Handler mHandler = new Handler();
	
	private Context mContext;
	private TextView textUserName;
	private TextView textRegType;
	private Map<String, String> User;
	private Timer mTimer; //倒數計時器
	private TextView txtTimeOutRunGame; //倒數計顯示
	/**
	 * Shared between the timer thread, which counts it down, and each posted Runnable, which gets
	 * its own copy.
	 */
	public int TimeSecond=4; //倒數秒數
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext =this;
		setContentView(Res.getLayoutResIDByName(mContext,"activity_gmwecome"));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// AppsFlyer 登入
		AppsFlyerLib.getInstance().sendDeepLinkData(this);
		// 推送登入
		AppsFlyerLib.getInstance().sendPushNotificationData(this);
		InitData();
	}
	
	private void InitData() {// 配置资料
		// Any failure, such as a RegType that is not a number, is logged and leaves the screen
		// partly filled in.
		try {
			textUserName=(TextView)findViewById(Res.getIdResIDByName(mContext,"textUserName")); 
			textRegType=(TextView)findViewById(Res.getIdResIDByName(mContext,"textRegType")); 
			GMUsersManage userManage =new GMUsersManage(mContext);
			// With no current login, no labels are filled in and no countdown starts.
			User=userManage.getCurrentLogin("");
			if (User!=null && User.size()>0)
			{
				Log.i("UserInfo", "GMLog_ UserId:" + User.get("UserId") + "|" + User.get("RegType"));
				textUserName.setText(User.get("UserName").toString());
				textRegType.setText(Res.getRegTypeText(mContext, Integer.parseInt(User.get("RegType"))));
				txtTimeOutRunGame=(TextView)findViewById(Res.getIdResIDByName(mContext,"txtTimeOutRunGame"));
				txtTimeOutRunGame.setText("");
				TextView txtRunGame=(TextView)findViewById(Res.getIdResIDByName(mContext,"txtRunGame"));
				txtRunGame.setText(getString(Res.getResIDByName(mContext,"welcome","string"))+"，"+User.get("UserName").toString());
				TimeOutRunGame();

			}
		} catch (Exception e) {
			Log.e("UserInfo", "GMLog_ InitData Error:" + e.getMessage());
		}
	}

	public void TimeOutRunGame()
	{   TimeSecond = 4;
		mTimer = new Timer();
		// The first tick fires after 1 s and then once every second. The ticks show 4, 3, 2, 1 and
		// 0, and the tick that reads 0 cancels the task and posts the finish, about 5 s after the
		// start.
		mTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				if (TimeSecond <= 0) {
					cancel(); // the Timer itself is cancelled on the screen's thread (buttons, onDestroy)
				}
				Log.i("Timer", TimeSecond + "后自动进入游戏");
				// The value is copied before the decrement below, so the posted Runnable shows
				// this tick's number.
				final int second = TimeSecond;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// At zero the screen returns UserId and UserSign with RESULT_OK, the same
						// result btnInGame gives.
						if ( second <= 0 ){ //\u5012\u6578\u6642\u9593
							if (User==null || User.size()<=0) {
								return;
							}
							Log.i("GMAPP", "GMLog_ UserId:" + User.get("UserId"));
							Intent intent = new Intent();
							intent.putExtra("UserId", User.get("UserId"));
							intent.putExtra("UserSign", User.get("UserSign"));
							setResult(RESULT_OK, intent);
							finish();
						}
						txtTimeOutRunGame.setText(String.format("%s%s",second,getString(Res.getStringResIDByName(mContext, "timeoutrungame")) ));
					}
				});
				TimeSecond=TimeSecond-1;
		   }
		}, 1000, 1000);
	}

	public void btnadminAccount(View v)//管理账号   
	{
		// Every button cancels the timer before leaving, so a pending tick cannot finish this
		// activity behind the screen it opens.
		if (mTimer != null) { mTimer.cancel(); mTimer = null; }
		setVisible(false);//隱藏
		Intent ref = new Intent();
		// "Main" falls to GMUserActivity's default branch, which opens the /Main page.
		ref.putExtra("Action", "Main");
		ref.setClass(mContext, GMUserActivity.class);
		startActivityForResult(ref, GMApp.GMLOGIN_RequestCode);
	}

	public void btnInGame(View v){ //開始遊戲
		if (mTimer != null) { mTimer.cancel(); mTimer = null; }
		// Assumes InitData found a current login.
		Log.i("GMAPP", "GMLog_ UserId:" + User.get("UserId"));
		Intent intent = new Intent();
		intent.putExtra("UserId",User.get("UserId"));
		intent.putExtra("UserSign",User.get("UserSign"));
		setResult(RESULT_OK,intent);
		finish();
	}
	public void btnchangeAccount(View v){//切換帳號
		if (mTimer != null) { mTimer.cancel(); mTimer = null; }
		setVisible(false);//隱藏
		Intent ref = new Intent();
		ref.setClass(mContext, GMMainActivity.class);
		startActivityForResult(ref, GMApp.GMLOGIN_RequestCode);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever result comes back, the screen reappears, reloads the current login (which may
		// have changed) and starts a fresh countdown.
		setVisible(true); //顯示
		InitData();
	}
	@Override
	protected void onDestroy() {
		if (mTimer!= null){
			mTimer.cancel();
			mTimer=null;
		}
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        Res.OverrideLayout(mContext, (FrameLayout)findViewById(Res.getIdResIDByName(mContext, "mainbglayout")));
    }

}
