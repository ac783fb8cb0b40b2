/*
 * Login entry screen of the SDK. It offers register, account login, guest, Facebook and WeChat
 * buttons, and each path ends by setting an activity result for the caller and finishing. Register
 * and account login run in child activities started for result, and onActivityResult passes their
 * outcome on. Guest and Facebook log in through GMAPI callbacks, save the returned user through
 * GMUsersManage, then log events to Facebook and AppsFlyer. WeChat login is asynchronous: the
 * request sets the shared static GMWeixinAPI.Wechat_Callback_Status, and a Handler-posted runnable
 * polls that value until success, failure or a poll limit. GMStatic.isFirstLogin picks the result
 * shape: UserId and UserSign extras, or an Action of "Login".
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMAnalysis;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMAppsflyer;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.GMWeixinAPI;
import com.lornevio.sdk.module.GMDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GMMainActivity extends Activity {
    /**
     * Shared by two paths: the guest path stores ANDROID_ID in UserName and reads it back in its
     * success callback, and the register path fills both fields from the extras the registration
     * screen returns.
     */
    private String UserName = "", Password = "";
    private GMDialog dialog; //弹窗
    private Context mContext;
    /**
     * Created anew on each Facebook button press, and it stays null until then, which is why
     * onActivityResult checks it before forwarding.
     */
    private CallbackManager FBcallbackManager;
    private AccessToken FBaccessToken;
    /**
     * Filled from the Graph response and read again in the GMFBLogin success callback to choose
     * the stored user name.
     */
    private String FBToken_for_business, FBEmail, FBId;
    /**
     * WeChat_handler_RunCount counts monitor polls across retries. Both counters go back to zero
     * on success, on timeout and when the status returns to 0.
     */
    private int Wechat_RequestCount = 0, WeChat_handler_RunCount = 0; //Wechat_RequestCount 防止请求超限

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The layout must be set before initButton, because initButton looks up its buttons with
        // findViewById.
        setContentView(Res.getLayoutResIDByName(mContext, "activity_gmmain"));

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        //初始化按钮状态
        initButton();
        //Appsflyer:检测是否禁止获取IMEI
        new GMAppsflyer(mContext).set_Aandroid_IMEI(true);
        //初始化Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
        //Appsflyer:deeplink
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
        getWindow().setType(2021);
        //加载提示窗
        dialog = new GMDialog(mContext);
        //写日志
        GMAnalysis gmAna = new GMAnalysis(mContext);
        gmAna.OpenGMMainActivity();
    }

    //初始化按钮，根据不同状态直接改变图片
    private void initButton() {
        ImageView btnRegister; //注册按钮;

        //未开放注册时更换注册按钮图片
        if (GMStatic.getGMConfig().getOpenRegister() == 0) {
            btnRegister = (ImageView) findViewById(Res.getIdResIDByName(mContext, "btnRegister"));
            btnRegister.setBackgroundResource(Res.getDrawableResIDByName(mContext, "login_register1"));
        }
        //未开放游客登录时更换游客按钮图片
        if (GMStatic.getGMConfig().getOpenGuest() == 0) {
            ImageView btnGuest = (ImageView) findViewById(Res.getIdResIDByName(mContext, "btnGuest"));
            btnGuest.setBackgroundResource(Res.getDrawableResIDByName(mContext, "login_guest1"));
        }

        //关闭微信，按钮变灰
        ImageView btnWechat;
        // WeChat starts with the disabled image and no click listener; both are replaced only when
        // the config enables WeChat and this build is not on the hidden list.
        btnWechat = (ImageView) findViewById(Res.getIdResIDByName(mContext, "btnWechat"));
        btnWechat.setBackgroundResource(Res.getDrawableResIDByName(mContext, "login_right"));

        //微信登录
        if (GMStatic.getGMConfig().getisOpenWechat() == 1) {

            boolean display = true;
            int Version = Comm.getAppVersionCode(mContext);
            String undisplayWechatVersion = GMStatic.getGMConfig().getundisplayWechatVersion();
            // Entries are compared in lower case with "android-" plus the version code. For
            // example, "Android-12,android-15," with version code 15 splits into "android-12",
            // "android-15" and nothing else (split drops the trailing empty entry), matches
            // "android-15", and hides WeChat. Any empty entries that remain are skipped by the
            // length check.
            String[] tempArray = undisplayWechatVersion.toLowerCase().split(",");

            //当前版本在不显示微信的版本列表中时隐藏
            for (String temp : tempArray) {
                if (temp.length() > 0) {
                    if (temp.equals("android-" + Version)) {
                        display = false;
                        break;
                    }
                }

            }

            if (display) {
                btnWechat.setBackgroundResource(Res.getDrawableResIDByName(mContext, "login_wechat"));
                //对按钮控件进行监听，是否点击。
                btnWechat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //弹窗
                        try {
                            Wechat_Request();
                        } catch (Exception ex) {
                            dialog.dismiss();
                        }
                    }
                });
            }

        }
    }


    //注册
    public void btnreg(View v) {
        if (GMStatic.getGMConfig().getOpenRegister() != 0) {
            // The window is hidden while the child screen is open; onActivityResult makes it
            // visible again whatever the result.
            setVisible(false);
            //启动新界面
            Intent ref = new Intent();
            ref.putExtra("Action", "Reg");//呼叫者辨识自己
            ref.setClass(mContext, GMUserActivity.class);
            startActivityForResult(ref, GMApp.GMRegister_RequestCode);
        }
    }

    //登录
    public void btnlogin(View v) {
        // Unlike register, account login has no config check, so it always opens GMLoginActivity.
        setVisible(false);
        //启动新界面
        Intent ref = new Intent();
        ref.setClass(mContext, GMLoginActivity.class);
        startActivityForResult(ref, GMApp.GMLOGIN_RequestCode);
    }

    //Facebook
    public void btnfacebook(View v) {
        //观察者
        FBcallbackManager = CallbackManager.Factory.create();

        //登出之前登录的FB账号
        LoginManager.getInstance().logOut();

        //权限添加
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile", "email", "user_friends"));

        //监听
        LoginManager.getInstance().registerCallback(FBcallbackManager, new FacebookCallback<LoginResult>() {
            //对于授权成功进行监听，返回token
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Runs after Facebook login succeeds, which is reported through FBcallbackManager
                // once onActivityResult forwards the result. The token is then used to ask the
                // Graph API for the user's profile fields.
                FBaccessToken = loginResult.getAccessToken();

                //开启一个请求request
                Bundle parameters = new Bundle();
                // token_for_business is requested so it can serve as the preferred account name in
                // the success callback below.
                parameters.putString("fields", "id,name,email,token_for_business");//在这里改查询字段
                dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "Loading")));
                // Requesting "/" plus the token's user id returns that user's own profile; the
                // callback closes the first loading dialog before doing anything else.
                GraphRequest graphRequest = new GraphRequest(FBaccessToken, "/" + FBaccessToken.getUserId(), parameters, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) { //接口调取结果会返回到response
                        dialog.dismiss();
                        try {
                            //对返回结果进行解析.如果解析成功（即授权成功）
                            JSONObject FBjson = response.getJSONObject(); //返回结果即为json格式

                            // A null JSON object means the Graph call returned no usable body, so
                            // login stops here with an error message.
                            if (FBjson == null) {
                                Log.e("FacebookLogin", "GMLog_ FBJson is null");
                                dialog.Task("facebook login error");
                                return;
                            }
                            //做第三方登录
                            GMAPI gmAPI = new GMAPI(mContext);
                            // Fields the response leaves out or sets to null become empty strings,
                            // so the isEmpty checks below never see null.
                            FBId = FBjson.isNull("id") ? "" : FBjson.getString("id");
                            FBEmail = FBjson.isNull("email") ? "" : FBjson.getString("email");
                            FBToken_for_business = FBjson.isNull("token_for_business") ? "" : FBjson.getString("token_for_business");

                            dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "Logining")));
                            gmAPI.GMFBLogin(FBId, FBEmail, FBToken_for_business, new GMAPI.APIResult() {
                                @Override
                                public void OnSuccess(Object Data) {

                                    dialog.dismiss(); //请求结束后，先关闭Loading
                                    try {
                                        JSONObject json = new JSONObject(Data.toString());

                                        //保存用户信息到数据库
                                        GMUsersManage userManage = new GMUsersManage(mContext);
                                        ContentValues user = new ContentValues();
                                        user.put("UserId", json.getString("UserId"));
                                        user.put("UserSign", json.getString("UserSign"));
                                        user.put("UserKey", json.getString("UserKey"));
                                        String UserName = "";
                                        if (!FBId.isEmpty())
                                            UserName = FBId;
                                        if (!FBEmail.isEmpty())
                                            UserName = FBEmail;
                                        if (!FBToken_for_business.isEmpty())
                                            UserName = FBToken_for_business;

                                        user.put("UserName", UserName);
                                        user.put("Password", "");
                                        // RegType marks the login method in the saved record: 1
                                        // for Facebook here and 1001 for guest.
                                        user.put("RegType", 1);
                                        userManage.Save(user);

                                        // Fackbook 登入事件
                                        Bundle logdata = new Bundle();
                                        logdata.putString("UserId", json.getString("UserId"));
                                        AppEventsLogger FBApplogger = AppEventsLogger.newLogger(mContext);
                                        FBApplogger.logEvent("Facebook_Login", logdata);
                                        //Appsflyer 登入事件
                                        GMStatic.getGMAppsflyer().Login_Event(json.getString("UserId"));

                                        //若是新用户，上传统计
                                        if (json.has("IsNewUserTypeid") && json.getInt("IsNewUserTypeid") > -1) {
                                            //创立GMAPI对象
                                            GMAPI gmAPI = new GMAPI(mContext);
                                            // The registration block runs only when the response
                                            // has IsNewUserTypeid and its value is 0 or more; if
                                            // the key is missing, only the login events are sent.
                                            gmAPI.Analysis_AdWords("registered");
                                            // Appsflyer 注册事件
                                            GMStatic.getGMAppsflyer().Register_Event(json.getString("UserId"));
                                            // Fackbook 注册事件
                                            logdata.putString("REGISTRATION_METHOD", "Facebook");
                                            // logdata is the same bundle as the login event, so
                                            // the registration event carries both UserId and
                                            // REGISTRATION_METHOD.
                                            FBApplogger.logEvent("fb_mobile_complete_registration", logdata);
                                        }

                                        // On first login the caller receives the id and sign
                                        // directly; otherwise it gets only Action "Login".
                                        if (GMStatic.isFirstLogin) {
                                            //把登录信息返回SDK
                                            Intent intent = new Intent();
                                            intent.putExtra("UserId", json.getString("UserId"));//用户ID
                                            intent.putExtra("UserSign", json.getString("UserSign"));//用户Sign
                                            //succ
                                            setResult(Activity.RESULT_OK, intent);
                                            //关闭页面
                                            finish();
                                        } else {
                                            //把登录信息返回SDK
                                            Intent intent = new Intent();
                                            intent.putExtra("Action", "Login");
                                            //succ
                                            setResult(Activity.RESULT_OK, intent);
                                            //关闭页面
                                            finish();
                                        }

                                    } catch (JSONException e) {
                                        // Only JSON errors are caught here, for example a missing
                                        // UserId, UserSign or UserKey; the error is shown and the
                                        // screen stays open.
                                        Log.e("GMSDKLogin", "GMLog_" + e.getMessage());
                                        dialog.Task("Login Error：" + e.getMessage());
                                    }
                                }

                                @Override
                                public void OnError(String Msg) {
                                    dialog.dismiss();
                                    dialog.Task(Msg);
                                }
                            });
                        } catch (Exception ex) {
                            dialog.dismiss();
                            dialog.Task(ex.getMessage());
                        }
                    }
                });
                // Runs in the background; no result is returned here, and everything after the
                // profile fetch happens in onCompleted.
                graphRequest.executeAsync();
            }

            //对授权取消进行监听
            @Override
            public void onCancel() {
                // Cancelling only shows a message, so the user can press a button again.
                dialog.Task(getString(Res.getStringResIDByName(mContext, "CancelLogin")));
            }

            //对授权出错进行监听
            @Override
            public void onError(FacebookException exception) {
                dialog.Task(exception.getMessage());
            }
        });

    }

    //游客
    public void btnguest(View v) {
        // Guest login is attempted only when the config enables it; otherwise the button does
        // nothing.
        if (GMStatic.getGMConfig().getOpenGuest() != 0) {
            dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "Logining")));
            //创立GMAPI对象
            GMAPI gmAPI = new GMAPI(mContext);
            // The device's ANDROID_ID becomes the guest account name. It is stored in the field so
            // the success callback can save the same value.
            UserName = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                //访问WEB页面
                gmAPI.GMGuestLogin(UserName, new GMAPI.APIResult() {
                    @Override
                    public void OnSuccess(Object Data) {
                        dialog.dismiss(); //请求结束后，先关闭Loading
                        try {
                            JSONObject json = new JSONObject(Data.toString());

                            //保存用户信息到数据库
                            GMUsersManage userManage = new GMUsersManage(mContext);
                            ContentValues user = new ContentValues();
                            user.put("UserId", json.getString("UserId"));
                            user.put("UserSign", json.getString("UserSign"));
                            user.put("UserKey", json.getString("UserKey"));
                            user.put("UserName", UserName);
                            user.put("Password", "");
                            // 1001 marks the record as a guest account.
                            user.put("RegType", 1001);
                            userManage.Save(user);

                            //Fackbook 登入事件
                            Bundle logdata = new Bundle();
                            logdata.putString("UserId", json.getString("UserId"));
                            AppEventsLogger FBApplogger = AppEventsLogger.newLogger(mContext);
                            FBApplogger.logEvent("Guest_Login", logdata);
                            //Appsflyer 登入事件
                            GMStatic.getGMAppsflyer().Login_Event(json.getString("UserId"));

                            //若是新用户，上传统计
                            if (json.has("IsNewUserTypeid") && json.getInt("IsNewUserTypeid") > -1) {
                                //创立GMAPI对象
                                GMAPI gmAPI = new GMAPI(mContext);
                                // Same new-user rule as the Facebook path: registration events are
                                // sent only when IsNewUserTypeid exists and is not negative.
                                gmAPI.Analysis_AdWords("registered");
                                // Appsflyer 注册事件
                                GMStatic.getGMAppsflyer().Register_Event(json.getString("UserId"));
                                // Fackbook 注册事件
                                logdata.putString("REGISTRATION_METHOD", "Guest");
                                FBApplogger.logEvent("fb_mobile_complete_registration", logdata);
                            }

                            // Same result shapes as the Facebook path, chosen by
                            // GMStatic.isFirstLogin.
                            if (GMStatic.isFirstLogin) {
                                //把登录信息返回SDK
                                Intent intent = new Intent();
                                intent.putExtra("UserId", json.getString("UserId"));//用户ID
                                intent.putExtra("UserSign", json.getString("UserSign"));//用户Sign
                                //succ
                                setResult(Activity.RESULT_OK, intent);
                                //关闭页面
                                finish();
                            } else {
                                //把登录信息返回SDK
                                Intent intent = new Intent();
                                intent.putExtra("Action", "Login");
                                //succ
                                setResult(Activity.RESULT_OK, intent);
                                //关闭页面
                                finish();
                            }
                        } catch (JSONException e) {
                            Log.e("GMSDKLogin", "GMLog_" + e.getMessage());
                            dialog.Task("Login Error：" + e.getMessage());
                        }
                    }

                    @Override
                    public void OnError(String Msg) {
                        dialog.dismiss();
                        dialog.Task(Msg);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                // The checked exception declared by GMGuestLogin is only printed to the log.
                e.printStackTrace();
            }
        }
    }

    /**
     * Created the first time a WeChat request is made and reused for retries.
     */
    private IWXAPI WXAPI; //微信API对象
    /**
     * Delay in milliseconds between monitor polls; with the limit of 120 in WechatMonitor, this
     * gives roughly one minute of waiting.
     */
    private int RunTime = 500; //timer循环间距

    /**
     * Shows a message when WeChat is not installed. Otherwise it counts the attempt, sets the
     * shared status to 1, starts polling and opens WeChat with an auth request.
     */
    private void Wechat_Request() {
        //带入AppId
        if (WXAPI == null)
            WXAPI = WXAPIFactory.createWXAPI(mContext, GMStatic.getWXAppId());

        //判断如果用户没有安装微信给出提示
        boolean isWXAppInstalled = WXAPI.isWXAppInstalled();
        if (isWXAppInstalled == false) {
            dialog.Task(getString(Res.getStringResIDByName(mContext, "HaveNotWeChat")));
        } else {//如果用户已经有安装微信，则跳转到微信
            //正在登录中的圈圈
            dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "Logining")));

            // Counts attempts, including the retries made from the monitor's status 3 branch.
            Wechat_RequestCount += 1;
            // The status and the monitor are set before sendReq, so the first poll already sees
            // status 1 rather than an earlier leftover value.
            GMWeixinAPI.Wechat_Callback_Status = 1;//Login
            WechatMonitor();//启动计时器监控


            // snsapi_userinfo asks for profile access; state is a fixed value of "1".
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "1";

            //打开微信失败则关闭Loading
            boolean isOpen = WXAPI.sendReq(req);
            // sendReq returning false only closes the loading dialog.
            if (isOpen == false) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to that
     * thread's Looper and the runnable can touch the dialog.
     */
    Handler wechat_handler = new Handler();

    private void WechatMonitor() {
        // Schedules one more poll while the count is at most 120. The count rises before each
        // check, so polling ends on run 121, about 60.5 seconds of polls in total, including
        // retries, because retries do not reset the count.
        if (WeChat_handler_RunCount <= 120) { //until 60 sec
            wechat_handler.postDelayed(wechat_runnable, RunTime);//启动执行
        } else {
            // Timeout: reports a network error and resets the shared status and both counters, so
            // the next attempt starts fresh.
            dialog.dismiss();
            dialog.Task("Network error");
            GMWeixinAPI.Wechat_Callback_Status = 0;
            Wechat_RequestCount = 0;
            WeChat_handler_RunCount = 0;
        }

    }

    /**
     * Each run reads the status that the WeChat callback side writes to GMWeixinAPI and either
     * schedules another poll, retries, or ends. A status with no case below stops polling without
     * closing the dialog.
     */
    Runnable wechat_runnable = new Runnable() {
        public void run() {
            WeChat_handler_RunCount = WeChat_handler_RunCount + 1;
            try {

                Log.i("微信回调生命周期", "GMLog_ 监控次数=" + WeChat_handler_RunCount);
                Log.i("微信回调生命周期", "GMLog_ Wechat_Callback_Status=" + GMWeixinAPI.Wechat_Callback_Status);
                //Wechat_Callback_Status,检查微信是否已经回调
                switch (GMWeixinAPI.Wechat_Callback_Status) {
                    // Status 0 means no login is in progress, so polling stops and the counters
                    // are cleared.
                    case 0: //初始状态
                        Wechat_RequestCount = 0;
                        WeChat_handler_RunCount = 0;
                        dialog.dismiss();

                        break;

                    // Statuses 1, 2 and 4 all mean still waiting, so the monitor is rescheduled.
                    case 1: //回调 微信登录
                        WechatMonitor();

                        break;
                    case 2:
                        WechatMonitor();
                        break;
                    // Status 3 sends the request again while the attempt count is at most 3. The
                    // first request makes it 1, so up to four requests are sent in total; after
                    // that only the dialog closes and polling stops.
                    case 3: //退回登录
                        //失败后启动重连
                        if (Wechat_RequestCount <= 3) {
                            Wechat_Request();
                        } else {
                            dialog.dismiss();
                        }


                        break;
                    case 4:
                        WechatMonitor();
                        break;
                    // Status 5 means the WeChat side has completed login; the status is reset to 0
                    // before finishing so a later attempt does not see success at once.
                    case 5: //登入成功
                        dialog.dismiss();


                        //初始化
                        GMWeixinAPI.Wechat_Callback_Status = 0;//初始化
                        Log.i("微信回调生命周期", "GMLog_ 初始化微信生命周期，总发起请求次：" + Wechat_RequestCount + "数，总共监控次数：" + WeChat_handler_RunCount);
                        Wechat_RequestCount = 0;
                        WeChat_handler_RunCount = 0;

                        //回传Id,Sign
                        GMUsersManage userManage = new GMUsersManage(mContext);
                        // Reads the record stored for the current login, so the returned UserId
                        // and UserSign come from storage rather than from a response in this
                        // class.
                        Map<String, String> user = userManage.getCurrentLogin("");//当前用户信息

                        if (GMStatic.isFirstLogin) {
                            Intent intent = new Intent();
                            intent.putExtra("UserId", user.get("UserId"));
                            intent.putExtra("UserSign", user.get("UserSign"));
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("Action", "Login");
                            setResult(Activity.RESULT_OK, intent);
                        }

                        //关闭页面
                        finish();

                        break;
                }

            } catch (Exception e) {
                // Any exception during a poll closes the dialog, and because nothing is
                // rescheduled, polling ends.
                dialog.dismiss();
                Log.i("Wechat Login", "GMLog_JSON Error=" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    //呼叫者结束监听
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Undoes the setVisible(false) from btnreg and btnlogin for every returning result,
        // including cancels.
        setVisible(true);

        switch (requestCode) {
            // A successful login screen passes its result Intent straight to this screen's caller;
            // a cancel leaves this screen open.
            case GMApp.GMLOGIN_RequestCode: //从login返回
                //判断是否登入
                if (resultCode == Activity.RESULT_OK) {
                    //把登录信息返回SDK
                    setResult(resultCode, data);

                    //关闭页面
                    finish();

                }
                break;
            // Registration returns the new UserName and Password as extras, and this screen then
            // logs in with them through GMAPI.Login. A result other than RESULT_OK does nothing.
            case GMApp.GMRegister_RequestCode: //从注册返回登录
                if (requestCode == GMApp.GMRegister_RequestCode) {
                    if (resultCode == Activity.RESULT_OK) {
                        Bundle b = data.getExtras();
                        UserName = b.get("UserName").toString();
                        Password = b.get("Password").toString();
                        //调用登录
                        GMAPI.Login(UserName, Password, mContext, dialog, true);
                    }
                }
                break;
        }
        //Facebook login
        if (FBcallbackManager != null) {
            // Forwarded for every request code, because the Facebook SDK reports its login result
            // through this method; without it, the FacebookCallback registered in btnfacebook
            // would never run.
            FBcallbackManager.onActivityResult(requestCode, resultCode, data);
        }


    }

    //销毁中，无论按不按钮都会触发
    //防止返回时后台仍显示载入图片
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The pending WeChat poll is removed so the runnable cannot run on the dialog or result
        // after the activity is destroyed.
        dialog.dismiss();
        wechat_handler.removeCallbacks(wechat_runnable);
    }

    //停止时也关闭载入图片
    @Override
    protected void onStop() {
        super.onStop();
        // Closes any loading dialog while the screen is stopped, for example when WeChat or
        // Facebook comes to the front.
        dialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //判断是缩放
        FrameLayout mylayout = (FrameLayout) findViewById(Res.getIdResIDByName(mContext, "mainbglayout"));

        // The layout is adjusted again on every resume, not only once at creation.
        Res.OverrideLayout(mContext, mylayout);

        // Paired with deactivateApp in onPause, so Facebook app events see this screen as active
        // only while it is resumed.
        AppEventsLogger.activateApp(this); //For Facebook
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }

}
