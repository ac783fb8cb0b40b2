/*
 * Shows the SDK's login screen and passes the entered credentials to GMAPI.Login, together with a
 * shared GMDialog used for messages. Click handlers bound from the layout check the input, open
 * the register, password-recovery and user-list screens, or cancel. When the register or user-list
 * screen returns RESULT_OK, onActivityResult logs in with the UserName and Password it sends back.
 * The window is hidden while either of those screens is in front and shown again on any return.
 * Lifecycle callbacks reapply the background layout, report activation to Facebook app events and
 * dismiss the dialog.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.Res;
import com.lornevio.pirate.BuildConfig;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.module.GMDialog;
import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

public class GMLoginActivity extends Activity {

	private Context mContext;
	private EditText txtUserName;
	private EditText txtPwd;
	private GMDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else, because every layout, id and string below is looked up by name
		// through this context.
		mContext = this; 
		super.onCreate(savedInstanceState);
		setContentView(Res.getLayoutResIDByName(mContext, "activity_gmlogin"));
	    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		AppsFlyerLib.getInstance().sendDeepLinkData(this);
		dialog = new GMDialog(mContext);
		// Must run after setContentView, or findViewById would find none of the views.
		IntiControls();  
	}

	private void IntiControls() {
		txtUserName = (EditText) findViewById(Res.getIdResIDByName(mContext, "txtUserName"));
		txtPwd = (EditText) findViewById(Res.getIdResIDByName(mContext, "txtPwd"));

		// Prefills the fields from the saved login whose RegType is 1003; a null or empty map
		// leaves both fields blank.
		Map<String, String> user = new GMUsersManage(mContext)
				.getCurrentLogin("RegType='1003'");
		if (user != null && user.size() > 0) {
			txtUserName.setText(user.get("UserName"));
			txtPwd.setText(user.get("Password")); 
		}

		// An OpenRegister value of 0 hides the register button, and btnreg checks the same flag so
		// it does nothing.
		if (GMStatic.getGMConfig().getOpenRegister() == 0) {
			((TextView) findViewById(Res.getIdResIDByName(mContext, "btnRegister"))).setVisibility(View.GONE); 
		}
	}

	public void btnLogin_onClickEvent(View view) {
		// Both fields need 6 to 32 characters with no whitespace: "abcdef" passes, while "abc
		// def", "abcde" and a 33-character name fail.
		if (!txtUserName.getText().toString().matches("[^\\s]{6,32}")) {
			dialog.Task(getString(Res.getStringResIDByName(mContext,
					"UserNameTip"))); 
			return;
		}
		if (!txtPwd.getText().toString().matches("[^\\s]{6,32}")) {
			dialog.Task(getString(Res.getStringResIDByName(mContext,"UserNameTip")));
			return;
		}  
		// In a debug build only, the fixed test account opens the control screen instead of logging in
		if (BuildConfig.DEBUG && txtUserName.getText().toString().equals("gmtest789632145")
				&& txtPwd.getText().toString().equals("789632145")) {
			Intent intent = new Intent(mContext, GMControlActivity.class);
			mContext.startActivity(intent);
			return;
		}   
		// Checked after the debug shortcut, so that shortcut works without a network.
		if (!Comm.checkNetworkState(mContext)) {
			dialog.Task(getString(Res.getStringResIDByName(mContext,"NetworkError")));
			return;
		}

		GMAPI.Login(txtUserName.getText().toString(), txtPwd
				.getText().toString(), mContext, dialog,false); 
		// Only the password is cleared after the request is made; the user name stays for the next
		// try.
		txtPwd.setText("");
		
	}
	
	public void UserList_onClickEvent(View view){
		// Hidden until onActivityResult runs, which shows the window again for every result,
		// including cancelled ones.
		setVisible(false);
		Intent ref = new Intent();
		ref.setClass(this, GMUserListActivity.class);
		startActivityForResult(ref, GMApp.GMUSERLIST__RequestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setVisible(true);
		// Only OK results from the register or user-list screen log in, and their extras must hold
		// UserName and Password.
		if((requestCode == GMApp.GMRegister_RequestCode || requestCode == GMApp.GMUSERLIST__RequestCode) && resultCode == RESULT_OK){
			Bundle b=data.getExtras();
			String UserName=b.get("UserName").toString();
			String Password=b.get("Password").toString();
			// Passes true here, while the button path passes false.
			GMAPI.Login(UserName, Password, mContext, dialog,true);
		}
	}

	public void btnfindpw(View v) {
		// Opens the same user screen as registration, but in FindPW mode.
		Intent ref = new Intent();
		ref.putExtra("Action", "FindPW");
		ref.setClass(mContext, GMUserActivity.class);
		startActivityForResult(ref, 2000);
	}

	public void btnreg(View v) {
		if (GMStatic.getGMConfig().getOpenRegister() == 0) {
			return;
		}
		setVisible(false);
		Intent ref = new Intent();
		ref.putExtra("Action", "Reg");
		ref.setClass(mContext, GMUserActivity.class);
		startActivityForResult(ref, GMApp.GMRegister_RequestCode);
	}

	public void btnloginclose(View v) {
		// Tells the caller that login was abandoned.
		this.setResult(RESULT_CANCELED, null);
		finish();
	}

	String TAG = "Activity Life cycle";

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "GMLog_onStart called.");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "GMLog_onRestart called.");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, including the return from a child screen.
		Res.OverrideLayout(mContext, (FrameLayout)findViewById(Res.getIdResIDByName(mContext, "mainbglayout")));
		AppEventsLogger.activateApp(this);
		Log.i(TAG, "GMLog_onResume called.");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
		Log.i(TAG, "GMLog_onPause called.");
	}

	@Override
	protected void onStop() {
		super.onStop();
        // Also dismissed in onDestroy, so the dialog is closed whichever of the two callbacks
        // runs.
        dialog.dismiss();
		Log.i(TAG, "GMLog_onStop called.");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        dialog.dismiss();
		Log.i(TAG, "GMLog_onDestory called.");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "GMLog_onSaveInstanceState called. put param: ");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "GMLog_onRestoreInstanceState called. get param: ");
		super.onRestoreInstanceState(savedInstanceState);
	}

}
