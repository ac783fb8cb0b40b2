/*
 * Pays through a separate token app. Start launches that app's configured activity for a result,
 * passing OrderSN and ItemCode. If the app is missing, Start downloads its APK, opens the
 * installer, then polls once a second until the package appears and calls Start again. The
 * package, activity and URL are static, loaded from config, and shared by all instances.
 */
package com.lornevio.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.lornevio.base.Comm;
import com.lornevio.base.DownloadAPK;
import com.lornevio.base.Res;
import com.lornevio.sdk.module.GMDialog;
import com.tencent.mm.opensdk.utils.Log;

import java.io.File;

public class GMComm_TokenApp {
	private Context mContext;
	/**
	 * The host activity's onActivityResult receives the token app's result under this code.
	 */
	public static final int TokenApp_RequestCode=100000;
	private GMDialog dialog;
	private static String TokenAppPackage;
	private static String TokenAppView;
	private static String TokenAppDownloadUrl;
	private String ItemCode = "";
	private String OrderSN = "";
	/**
	 * Counts install checks; reset to 0 after each download and capped at 60 by checkIntallApp.
	 */
	private int CheckCount = 0;
	/**
	 * Delay in milliseconds between install checks.
	 */
	private int CheckRunTime = 1000;
	private Handler check_handler = new Handler();
	Runnable check_runnable= new Runnable() {
		@Override
		public void run() {
			CheckCount++;
			try {
				Log.i("GMComm_TokenApp","GMLog_ " + "下载完成，监控是否安装令牌App，检查次数："+CheckCount);
				if (Comm.checkApkExist(mContext,TokenAppPackage)){
					Log.i("GMComm_TokenApp","GMLog_ " + "令牌App已安装，检查次数："+CheckCount+"，自动发起支付请求");
					Start(ItemCode,OrderSN);
				}
			}catch (Exception ex){
				dialog.dismiss();
				Log.i("GMComm_TokenApp","GMLog_ check_runnable Error="+ex.getMessage());
				ex.printStackTrace();
			}
		}
	};

	public GMComm_TokenApp(Context context){
		this.mContext=context;
		dialog=new GMDialog(context);
		// Config is read only while a value is empty, so the first non-empty value loaded stays
		// for the whole process.
		if(TokenAppPackage==null || TokenAppPackage.length()==0 || TokenAppPackage.equals("")){
			TokenAppPackage =GMStatic.getGMConfig().get("TokenAppPackage");
		}
		if(TokenAppView==null || TokenAppView.length()==0 || TokenAppView.equals("")){
			TokenAppView = GMStatic.getGMConfig().get("TokenAppView");
		}
		if(TokenAppDownloadUrl==null || TokenAppDownloadUrl.length()==0 || TokenAppDownloadUrl.equals("")){
			TokenAppDownloadUrl=GMStatic.getGMConfig().get("TokenAppDownloadUrl");
		}
	}

	/***
	 * 开始令牌支付
	 * @param ItemCode 物品编号
	 * @param OrderSN 订单号
	 */
	public void Start(String ItemCode,String OrderSN){
		this.ItemCode=ItemCode;
		this.OrderSN=OrderSN;
		Log.i("GMComm_TokenApp","GMLog_ "+"令牌支付开始，检查是否安装令牌App");
		boolean checkapk=Comm.checkApkExist(mContext,this.TokenAppPackage);
		if(checkapk){
			Log.i("GMComm_TokenApp","GMLog_ " + "已经安装令牌App，发起支付");
			ComponentName componentName = new ComponentName(this.TokenAppPackage, this.TokenAppView);
			Intent intent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putString("OrderSN", OrderSN);
			mBundle.putString("ItemCode",ItemCode);
			intent.putExtras(mBundle);
			intent.setComponent(componentName);
			((Activity)mContext).startActivityForResult(intent, TokenApp_RequestCode);
		}
		else{
			Log.i("GMComm_TokenApp","GMLog_ " +"没有安装令牌App，进行下载");
			dialog.Task("需要安装令牌才能继续支付，正在自动安装令牌...");
			Donwload_TokenApp();
		}
	}

	/***
	 * 下载内购令牌App
	 */
	private void Donwload_TokenApp(){
		// With no download URL configured, nothing is downloaded.
		if(TokenAppDownloadUrl!=null && TokenAppDownloadUrl.length()!=0&&!TokenAppDownloadUrl.equals("")){
			Log.i("GMComm_TokenApp","GMLog_ " +"开始下载令牌App");
			ProgressDialog pBar =new ProgressDialog(mContext);
			pBar.setTitle(mContext.getString(Res.getStringResIDByName(mContext, "ExitTitle")));
			pBar.setMessage("downloading...");
			pBar.setIndeterminate(false);
			pBar.setMax(100);
			pBar.setCancelable(false);
			pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pBar.show();
			// A null file from the download skips the installer and the polling.
			new DownloadAPK(pBar,new DownloadAPK.DownloadResult() {
				@Override
				public void onEnd(File file) {
					Log.i("GMComm_TokenApp","GMLog_ " + "下载完毕，即将打开文件");
					if(file!=null){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						((Activity)mContext).startActivity(intent);
						// Resetting the count makes the polling limit start from this download.
						CheckCount=0;
						checkIntallApp();
					}
				}
			}).execute(TokenAppDownloadUrl);
		}
	}

	/***
	 * 检查App安装状态
	 */
	private void checkIntallApp(){
		// At 1000 ms per check, polling gives up after about a minute and replaces the waiting
		// dialog with an error message.
		if(CheckCount>60){
			dialog.dismiss();
			dialog.Task("Network error");
			return;
		}
		// Each check schedules the next one only while the package is still absent, so there is
		// one chain of pending checks.
		check_handler.postDelayed(new Runnable() {
			public void run() {
				CheckCount++;
				try {
					Log.i("GMComm_TokenApp","GMLog_ " + "下载完成，监控是否安装令牌App，检查次数："+CheckCount);
					if (Comm.checkApkExist(mContext,TokenAppPackage)){
						Log.i("GMComm_TokenApp","GMLog_ " + "令牌App已安装，检查次数："+CheckCount+"，自动发起支付请求");
						// The payment restarts with the ItemCode and OrderSN saved by the first
						// Start call.
						Start(ItemCode,OrderSN);
					}
					else{
						checkIntallApp();
					}
				}catch (Exception ex){
					dialog.dismiss();
					Log.i("GMComm_TokenApp","GMLog_ check_runnable Error="+ex.getMessage());
					ex.printStackTrace();
				}
			}
		}, CheckRunTime);
	}
}
