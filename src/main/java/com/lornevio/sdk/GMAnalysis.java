package com.lornevio.sdk;

import android.content.Context;
import android.os.Bundle;

import com.lornevio.base.GMData;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class GMAnalysis {
	private Context mContext;
	private GMAPI gmapi;

	private static GMData gmdata;

	public GMAnalysis(Context context){
		mContext=context;
		gmapi=new GMAPI(mContext);
		gmdata=new GMData(mContext);
	}

	/***
	 * 用户统计，进入App
	 */
	public void InApp(){
		String temp=gmdata.get("GMAnalysis_InApp");
		if(temp==null || temp.length()<=0){
			gmdata.set("GMAnalysis_InApp","1");
			gmapi.Analysis_InApp();
		}
	}

	/***
	 * 用户统计，退出App
	 * @param ServerId 服务器ID
	 * @param RoleId 角色ID
	 * @param RoleName 角色名称
	 * @param RoleLevel 角色等级
	 */
	public void ExitApp(String ServerId,String RoleId,String RoleName,int RoleLevel){
		gmapi.Analysis_ExitApp(ServerId,RoleId,RoleName,RoleLevel);
	}

	/***
	 * 用户统计，进入游戏首页
	 */
	public void OpenGMMainActivity(){
		String temp=gmdata.get("GMAnalysis_OpenGMMainActivity");
		if(temp==null || temp.length()<=0){
			gmdata.set("GMAnalysis_OpenGMMainActivity","1");
			gmapi.Analysis_OpenGMMainActivity();
		}
	}

	/***
	 * 用户统计，进入游戏
	 * @param ServerId 服务器ID
	 * @param RoleId 角色ID
	 * @param RoleName 角色名称
	 * @param RoleLevel 角色等级
	 */
	public void InGame(String ServerId,String RoleId,String RoleName,int RoleLevel){
		GMStatic.setRoleId(RoleId);
		GMStatic.setRoleName(RoleName);
		GMStatic.setRoleLevel(RoleLevel);
		GMStatic.setServerId(ServerId);
		GMUsersManage user=new GMUsersManage(mContext);
		user.SaveRoleInfo(RoleName,RoleLevel);

		if(gmapi==null) gmapi=new GMAPI(mContext);
		gmapi.Analysis_InGame(ServerId,RoleId,RoleName,RoleLevel);
	}

	/***
	 * 用户统计，等级提升
	 * @param ServerId 服务器ID
	 * @param RoleId 角色ID
	 * @param RoleName 角色名称
	 * @param RoleLevel 角色等级
	 */
	public void LevelUp(String ServerId,String RoleId,String RoleName,int RoleLevel){
		GMStatic.setRoleId(RoleId);
		GMStatic.setRoleName(RoleName);
		GMStatic.setRoleLevel(RoleLevel);
		GMStatic.setServerId(ServerId);
		AppEventsLogger FBApplogger = AppEventsLogger.newLogger(mContext);
		FBApplogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,RoleLevel);
		gmapi.Analysis_LevelUp(RoleId,RoleName,RoleLevel);
	}

	/***
	 * 用户统计，完成教学
	 * @param ServerId 服务器ID
	 * @param RoleId 角色ID
	 * @param RoleName 角色名称
	 * @param RoleLevel 角色等级
	 */
	public void Complete_Teaching(String ServerId,String RoleId,String RoleName,int RoleLevel){
		GMStatic.setRoleId(RoleId);
		GMStatic.setRoleName(RoleName);
		GMStatic.setRoleLevel(RoleLevel);
		GMStatic.setServerId(ServerId);
		Bundle parameters = new Bundle();
		parameters.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");
		AppEventsLogger.newLogger(mContext).logEvent(
				AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, parameters);
		gmapi.Analysis_Complete_Teaching(RoleId,RoleName,RoleLevel);
	}
}
