/*
 * Resolves resource IDs by name at runtime through Resources.getIdentifier against the app's own
 * package. Styleable arrays, which getIdentifier cannot return, are read by reflection on the
 * generated R class instead. The class also maps registration type codes to localized strings and
 * builds the login background from the configured mode: a looping video (bundled or previously
 * downloaded) or an image. The static videobgfile keeps the downloaded-video File between calls.
 */
package com.lornevio.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.module.CustomVideoView;

import java.io.File;

public class Res {
	/**
	 * Created on the first mode-2 call from the configured URL's file name and never rebuilt, so
	 * later calls check that same path.
	 */
	private static File videobgfile;

	/**
	 * 用来获取android编译后生成R的layout中的对应资源ID值
	 * @param mContext 上下文
	 * @param name 资源名称
	 * @return int R值
	 */
	public static int getLayoutResIDByName(Context mContext, String name) {		
		// getIdentifier returns 0 when no resource of that name and type exists in this package.
		return mContext.getResources().getIdentifier(name, "layout",
				mContext.getPackageName());
	}
	
	/**
	 * 用来获取android编译后生成R的id中的对应资源ID值
	 * @param mContext 上下文
	 * @param name 资源名称
	 * @return int R值
	 */
	public static int getIdResIDByName(Context mContext, String name) {
		return mContext.getResources().getIdentifier(name, "id",
				mContext.getPackageName());
	}
	
	/**
	 * 用来获取android编译后生成R的string中的对应资源ID值
	 * @param mContext 上下文
	 * @param name 资源名称
	 * @return int R值
	 */
	public static int getStringResIDByName(Context mContext, String name) {
		return mContext.getResources().getIdentifier(name, "string",
				mContext.getPackageName());
	}
	
	/**
	 * 用来获取android编译后生成R的drawable中的对应资源ID值
	 * @param mContext 上下文
	 * @param name 资源名称
	 * @return int R值
	 */
	public static int getDrawableResIDByName(Context mContext, String name) {
		return mContext.getResources().getIdentifier(name, "drawable",
				mContext.getPackageName());
	}
	
	/**
	 * 用来获取android编译后生成R的raw中的对应资源ID值
	 * @param mContext 上下文
	 * @param name 资源名称
	 * @return int R值
	 */
	public static int getRawResIDByName(Context mContext, String name) {
		return mContext.getResources().getIdentifier(name, "raw",
				mContext.getPackageName());
	}
	
	/**
	 * 用来获取android编译后生成R的color中的对应资源ID值
	 * @param mContext 上下文
	 * @param name 资源名称
	 * @return int R值
	 */
	public static int getColorResIDByName(Context mContext, String name) {
		return mContext.getResources().getIdentifier(name, "color",
				mContext.getPackageName());
	}
	
	/**
	 * 指定资源名称和资源类型获取对应的R值
	 * @param mContext 上下文
	 * @param name 资源名称
	 * @param deType 资源类型
	 * @return int R值
	 */
	public static int getResIDByName(Context mContext, String name,String deType) {
		return mContext.getResources().getIdentifier(name, deType,
				mContext.getPackageName());
	}

	/**
	 * 用来获取android编译后生成R的styleable中的对应资源ID值
	 * @param mContext 上下文
	 * @param name 资源名称
	 * @return 对应value的R值数组
	 */
	public static int[] getStyleableResIDByName(Context mContext, String name) {
		// Styleable entries are int[] fields rather than single IDs, so they are read by
		// reflection instead of getIdentifier.
		return getResourceIDsByName(name, "styleable", mContext.getPackageName());
	}
	
	/**
	 * 通过反射从R类的内部类中获取资源ID数组
	 * @param resName 资源名称
	 * @param resType 资源类型
	 * @param packageName 包名
	 * @return 对应value的R值数组
	 */
	private static int[] getResourceIDsByName(String resName, String resType,
			String packageName) {

		int[] ids = null;
		try {

			// Nested resource classes are named like "pkg.R$styleable", which the loop below uses
			// to find the one matching resType.
			Class obj = Class.forName(packageName + ".R");
			Class[] classes = obj.getClasses();
			Class desClass = null;

			for (int i = 0; i < classes.length; i++) {

				// For example "com.lornevio.pirate.R$styleable" splits into
				// ["com.lornevio.pirate.R", "styleable"], so temp[1] holds the resource type.
				String[] temp = classes[i].getName().split("\\$");
				if (temp.length >= 2) {
					if (temp[1].equals(resType)) {
						desClass = classes[i];
						break;
					}
				}
			}

			if (desClass != null) {
				// The field is static, so the argument passed to get is ignored.
				ids = (int[]) desClass.getField(resName).get(resName);
			}

		} catch (Exception e) {
			// Any failure, such as a missing R class, a missing field or a non-array field, is
			// logged, and null is returned.
			Log.e("Res", "GMLog_ " + resType + " " + resName + " Error:" + e);
		}

		return ids;
	}

	/**
	 * 根据RegType获取对应注册类型的描述文本
	 * @param mContext 上下文
	 * @param RegType 注册类型
	 * @return String 注册方式描述文本
	 */
	public static String getRegTypeText(Context mContext,int RegType){
		String RegTypeText="";
		// Codes other than the five listed yield the literal "unknown" rather than a localized
		// string.
		switch(RegType){
			case 1:
				RegTypeText=mContext.getString(Res.getStringResIDByName(mContext, "regtype1"));
				break;
			case 1000:
				RegTypeText=mContext.getString(Res.getStringResIDByName(mContext, "regtype1000"));
				break;
			case 1001:
				RegTypeText=mContext.getString(Res.getStringResIDByName(mContext, "regtype1001"));
				break;
			case 1003:
				RegTypeText=mContext.getString(Res.getStringResIDByName(mContext, "regtype1003"));
				break;
			case 1007:
				RegTypeText=mContext.getString(Res.getStringResIDByName(mContext, "regtype1007"));
				break;
			default:
				RegTypeText="unknown";
				break;
		}
		return RegTypeText;
	}

	/**
	 * setBackground in mode 4 needs a newer API level than the lint target.
	 */
	@SuppressLint("NewApi")
	public static void OverrideLayout(Context mContext,FrameLayout mainbglayout){
		// Mode 1 is the bundled video, mode 2 a downloaded video with bundled fallback, mode 3 the
		// bundled image and mode 4 a downloaded image with bundled fallback; any other value
		// leaves the layout unchanged.
		int Login_videobgMode= GMStatic.getGMConfig().getLogin_videobgMode();
		String uri="";
		switch(Login_videobgMode){
			case 1:
				//布局默认的视频
				uri="android.resource://" + mContext.getPackageName() + "/"+Res.getRawResIDByName(mContext, "videobg");
				setVideoBg(mContext,mainbglayout,uri);
				break;
			case 2:
				//远程下载的视频
				String Login_videobgUrl= GMStatic.getGMConfig().getLogin_videobgUrl();
				if (Login_videobgUrl!=null && !Login_videobgUrl.equals("") && Login_videobgUrl.length()>0){
					// The file name is the text after the last slash, e.g. ".../bg/login.mp4"
					// gives "/sdcard/lornevio/login.mp4"; with no slash, i is -1 and the whole URL
					// is used.
					int i = Login_videobgUrl.lastIndexOf("/");
					String FileName=Login_videobgUrl.substring(i+1, Login_videobgUrl.length());
					String localFile= "/sdcard/lornevio/"+ FileName;
					if (videobgfile==null) {
						videobgfile=new File(localFile);
					}
					// Only existence is checked here; this method does not download the file.
					if (videobgfile.exists()) {
						uri=localFile;
					}else{
						uri="android.resource://" + mContext.getPackageName() + "/"+Res.getRawResIDByName(mContext, "videobg");
					}
				}
				else{
					uri="android.resource://" + mContext.getPackageName() + "/"+Res.getRawResIDByName(mContext, "videobg");
				}
				setVideoBg(mContext,mainbglayout,uri);
				break;
			case 3:
				// The bundled image is looked up in the raw type, not drawable.
				mainbglayout.setBackgroundResource(Res.getRawResIDByName(mContext, "imagebg"));
				break;
			case 4:
				//下载远程的图片文件
				String imgbg = GMStatic.getGMConfig().getLogin_videobgUrl();
				if(imgbg!=null && !imgbg.equals("") && imgbg.length()>0){
					int i = imgbg.lastIndexOf("/");
					String FileName=imgbg.substring(i+1,imgbg.length());
					String localFile= "/sdcard/lornevio/"+ FileName;
					File file=new File(localFile);
					if (file.exists()) {
						mainbglayout.setBackground(Drawable.createFromPath(localFile));
					} else {
						mainbglayout.setBackgroundResource(Res.getRawResIDByName(mContext, "imagebg"));
					}
				}else{
					mainbglayout.setBackgroundResource(Res.getRawResIDByName(mContext, "imagebg"));
				}
				break;
		}
	}

	/**
	 * 设置主界面视频背景
	 * @param mContext
	 * @param mainbglayout
	 * @param Url 播放的视频地址
	 */
	private static void setVideoBg(Context mContext, FrameLayout mainbglayout, String Url){
		// Each call adds a new view, so calling OverrideLayout twice stacks two videos.
		final CustomVideoView videoview = new CustomVideoView(mContext);
		// MATCH_PARENT in both dimensions makes the video fill the background layout.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
		);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START,RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		videoview.setLayoutParams(layoutParams);
		videoview.setVideoURI(Uri.parse(Url));
		videoview.start();
		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Restarting on completion makes the background video loop for as long as the view
				// exists.
				videoview.start();
			}
		});
		mainbglayout.addView(videoview);
	}
}
