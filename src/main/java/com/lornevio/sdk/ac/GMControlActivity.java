/*
 * An Android test screen that drives the SDK by hand: onCreate builds one GMApp from a fixed key
 * and a GMDialog, writes a dump of package name, key hash, stored user key, gift and promo codes
 * and config into a text box, then binds buttons to login, pay, website, Line share and a timed
 * run of analytics events. The Facebook actions are public methods that take a View, the form a
 * layout's onClick attribute calls. Each of them replaces the shared gmfb field. onActivityResult
 * handles the login and pay request codes, then passes every result to the billing helper and to
 * the latest gmfb.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAnalysis;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMFBInit;
import com.lornevio.sdk.GMInterface;
import com.lornevio.sdk.GMLine;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.module.GMDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMControlActivity extends Activity {
	/**
	 * The activity itself, set first in onCreate because resource lookups, GMApp and GMDialog all
	 * take it.
	 */
	private Context mContext;
	/**
	 * Shows the pay callback text, and is dismissed in both onStop and onDestroy.
	 */
	private GMDialog gmdialog;
	
	/**
	 * Passed unchanged as the second argument of the GMApp constructor.
	 */
	private static String GMKey = "eyJHYW1lSWQiOiIyMDAwMDIiLCJQYXlLZXkiOiI2ODIzMEY4M0RBNkYwRDk5NUYzNkJGN0FFQ0Q1NTg2NiIsIldYQXBwSWQiOiJ3eGZhNjBmODlmN2Q0YjY2OGEiLCJHb29nbGVQbGF5S2V5IjoiTUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFqenF2SXRXdmRYamRWNFJHOWl5YmtXQjJPaXFGb2JIRTN5ZWNFK3ZiQlJsNk1oTmtxQVZ2WGVEMENud3pSeXVocjBEVWFxQ2QvWFc0ZEowZHJta3lKOVVkRXJmVXlFdWxYQ1dROTNuUitPMjRHNzg1SkFvc3BCWStEcExLYmNOUGhuZy8vbktscER5YUlVVGowVDJISWtrYTI1Z2RNekJEb0tjVlc4dDUwb2tZc1dDS0xaNHlqdVI1RWZtMm5hRHlLN2dPWG1iUFBSUythSER5K1hvVG1lcGEyWGxPZjZ5bStoRUtnckkzRFcwaERuSzU3cS9Yc0FQK3p5b0krci9COVlTbWpKd1lVdVFVY3lSRUQxY1U4Q3ZrME1yN0Q4SFNaQ0h1bFFBZ2dZS0V0S0FGS3U1UXU2NDhWMlhhd0RQZHlROWVYZ1FYTHlzeU9tNENSa29mandJREFRQUIiLCJDb25maWdVUkwiOiJodHRwczovL2VraXBsYXkub3NzLWNuLWhvbmdrb25nLmFsaXl1bmNzLmNvbSJ9";
	private GMApp gmApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		// The layout is found by name at run time through Res, so it must exist under exactly this
		// name.
		setContentView(Res.getLayoutResIDByName(mContext, "activity_gmcontrol"));
		
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
        
		// Built before ButtonBing, since the click handlers and onActivityResult all call gmApp.
		gmApp = new GMApp(mContext,GMKey, "www", "1");
		
		gmdialog = new GMDialog(mContext);
		
		InitData();
        ButtonBing();
	}
	
	/**
	 * Lines end in \r\n; if any lookup yields null, string concatenation shows the text null
	 * rather than failing.
	 */
	private void InitData() {
		String Msg = String.format("PackName=%s\r\nKeyHash=%s\r\n",mContext.getPackageName(),Comm.PrintKeyHash(mContext));
		
		GMUsersManage userManage = new GMUsersManage(mContext);
		Msg += "UserKey=" + userManage.getLoginUserKey() + "\r\n";
		
		GMData gmData = new GMData(mContext);
		String giftcode = gmData.get("giftcode");
		String promoCode = gmData.get("promoCode");
		
		Msg += "giftcode=" + giftcode + "\r\n";
		Msg += "promoCode=" + promoCode + "\r\n";
		
		Msg += GMStatic.getGMConfig().printConfig();
		AddLog("初始化", Msg);
	}

	/**
	 * The title goes above the old text, not above the new message: with box "A", AddLog("T","m")
	 * gives "T\nA\nm".
	 */
	private void AddLog(String title,String msg) {
		EditText Content = (EditText)findViewById(Res.getIdResIDByName(mContext, "Content"));
		msg = Content.getText().toString() + "\n" + msg;
		
		Content.setText(title + "\n" + msg);
	}
	
	/**
	 * findViewById returns null for an id missing from the layout, so every name here must exist
	 * or setOnClickListener throws.
	 */
	private void ButtonBing() {
		Button btnGMLogin = (Button)findViewById(Res.getIdResIDByName(mContext, "GMLogin"));
		btnGMLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gmApp.GMLogin("","");
			}
		});
		
		Button btnGMPay = (Button)findViewById(Res.getIdResIDByName(mContext, "GMPay"));
		btnGMPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fixed test values; the result callback reads nothing from a success and ignores
				// errors.
				gmApp.GMPay("dszz_gp_lornevio03",
						"1",
						"1095",
						"勇敢的血风",
						31,
						"orderid=xxxxxx",
						new GMInterface.GMPayResult() {
							
							@Override
							public void OnSuccess(Object Data) {
								Data.toString();
							}

							@Override
							public void OnError(String Msg) {
							}
						},
						0,0L,0);
			}
		});
		
		Button btnGMShare = (Button)findViewById(Res.getIdResIDByName(mContext, "GMShare"));
		btnGMShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gmApp.GMWebSite("298",
						"1095",
						"勇敢的血风",
						20);
			}
		});
		
		Button btnLineShare = (Button)findViewById(Res.getIdResIDByName(mContext, "btnLineShare"));
		btnLineShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GMLine(mContext).Share("I share a url: http://www.share-demo.example");
			}
		});
		
		Button test2 = (Button)findViewById(Res.getIdResIDByName(mContext, "test2"));
		test2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		Button btnGMAnaysis = (Button)findViewById(Res.getIdResIDByName(mContext, "btnGMAnaysis"));
		btnGMAnaysis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String ServerId = "2888";
						String RoleId = "99999";
						String RoleName = "Tester";
						int RoleLevel = 50;
				
						try {
							// RoleLevel goes up once, from 50 to 51, so LevelUp, Complete_Teaching
							// and ExitApp all report level 51.
							GMAnalysis gma = new GMAnalysis(mContext);
							gma.InGame(ServerId,RoleId,RoleName,RoleLevel);
					
							// Each event waits two seconds after the one before, on a thread of its own, so
							// the screen is not held up for those six seconds.
							Thread.sleep(2*1000);
							RoleLevel++;
							gma.LevelUp(ServerId,RoleId,RoleName,RoleLevel);
					
							Thread.sleep(2*1000);
							gma.Complete_Teaching(ServerId,RoleId,RoleName,RoleLevel);
					
							Thread.sleep(2*1000);
							gma.ExitApp(ServerId,RoleId,RoleName,RoleLevel);
					
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Only the most recent GMFBInit receives results in onActivityResult, and none does until a
	 * Facebook action has run.
	 */
	private GMFBInit gmfb;
	public void FBOnClick_Event(View v) {
		gmfb = new GMFBInit(mContext);
		gmfb.Share("1",new GMFBInit.FBResult() {
			@Override
			public void OnSuccess(Object Data) {
			}
			
			@Override
			public void OnError(String Msg) {
				
			}
		});
	}
	
	public void FBInvite_Event(View v) {
		gmfb = new GMFBInit(mContext);
		gmfb.Invite("10002");
	}
	
	public void FBGetFriends_Event(View v) {
		GetFBFriends();
	}
	
	private void GetFBFriends() {
		gmfb = new GMFBInit(mContext);
		gmfb.getFriends(new GMFBInit.FBResult() {
			@Override
			public void OnSuccess(Object Data) {
				try {
					// The raw data is logged before parsing, so it shows even when the JSON is
					// malformed.
					AddLog("讀取FB好友",Data.toString());
					// Expects an array of objects that each have id and name; a missing key throws
					// JSONException, which stops the loop and is only printed.
					JSONArray friends = new JSONArray(Data.toString());
					for(int i = 0; i < friends.length(); i++){
						JSONObject jsonObject = friends.optJSONObject(i);
						jsonObject.getString("id");
						jsonObject.getString("name");
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void OnError(String Msg) {
				Log.e("GetFBFriends",Msg);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case GMApp.GMLOGIN_RequestCode:
			if (resultCode == Activity.RESULT_OK) {
				// Assumes a result Intent with extras whenever the login returns RESULT_OK.
				Bundle d = data.getExtras();
				if (null != d.get("UserId")) {
					d.get("UserId").toString();
				}
				if (null != d.get("UserSign")) {
					d.get("UserSign").toString();
				}
				
				// The privacy screen and guest check run only after a successful login.
				gmApp.GMShowPrivacy();
				gmApp.CheckGuest();
			}
			break;
		// Pay result; OrderSN and ChannelOrderSN fall back to "1" when the extras lack them.
		case 1000000:
			Log.i("Control", "GMLog_ 接受Ekiplay Pay回调，resultCode="+resultCode);
			if (resultCode == RESULT_OK) {
				Bundle d = data.getExtras();
				Log.i("Control", "GMLog_ 收到回调:"+d.getString("OrderSN", "1")+"|"+d.getString("ChannelOrderSN", "1"));
				gmdialog.Task("收到回调:"+d.getString("OrderSN", "1")+"|"+d.getString("ChannelOrderSN", "1"));
			}
			break;
		default:
			break;
		}
		
		// Runs after the switch for every request code, so the billing helper sees results the
		// cases above already handled.
		if (GMApp.mIabHelper != null) {
			if (!GMApp.mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.i("GooglePlay支付", "进行回调");
			} else {
				Log.i("GooglePlay支付", "onActivityResult结果已被IABUtil处理.");
			}
		}
		
		// The Facebook callback manager also gets every result, not just the ones for its own
		// requests.
		if(gmfb != null){
			gmfb.FBCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		gmdialog.dismiss();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// onStop dismisses too, so the dialog does not stay attached while the screen is hidden.
		gmdialog.dismiss();
	}
}
