/*
 * Runs a payment screen for one item, which the user can pay from an account balance, through a
 * token app or through Google Play in-app billing. onCreate builds the dialog, GMData and GMAPI
 * helpers. InitData then shows the user id and fetches the balance. The Google Play path runs
 * setup, inventory query, order creation and purchase flow, with the result routed back through
 * onActivityResult into mPurchaseFinishedListener. Both Google Play and token paths store the
 * server order number in OrderSN and compare it with the number returned by the purchase before
 * submitting GMPay_Callback. ClosePay is the single exit: it reports to GMApp.gmPayResult and
 * finishes the activity.
 */
package com.lornevio.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Comm;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMAPI;
import com.lornevio.sdk.GMApp;
import com.lornevio.sdk.GMComm_TokenApp;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.GMUsersManage;
import com.lornevio.sdk.module.GMDialog;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;

/**
 * GooglePlay支付代码
 */
public class GMGooglePayActivity extends Activity {
    /**
     * Holds this activity; used for resource lookups by name and cast back to Activity when the
     * purchase flow is launched.
     */
    private Context mContext;

    //交易商品代码
    private String OrderSN = "";
    /**
     * ItemCode is read from GMStatic in InitData and is the only SKU queried, bought and checked.
     * OrderSN starts empty and is overwritten by each successful GMPay_CreateOrder.
     */
    private String ItemCode = "";

    //在线支付处理部分
    private IabHelper mIabHelper;
    private GMDialog dialog;
    /**
     * Supplies the "GooglePlayKey" value handed to IabHelper in InAppbilling.
     */
    private GMData gmdata;
    /**
     * Issues every server call here: balance, balance payment, order creation, callback and final
     * result.
     */
    private GMAPI gmapi;
    /**
     * Static, so it binds to the looper of the thread that first loads this class; callbacks post
     * view updates and ClosePay through it so that work runs on that looper whatever thread the
     * GMAPI result arrives on.
     */
    private static Handler mHandler = new Handler();
    private TextView text_UserId, txtBalance;
    /**
     * Text shown in txtBalance; starts as "0 " and is replaced by the getBalance result.
     */
    private String Balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The layout is looked up by name through Res rather than through a generated R constant.
        setContentView(Res.getLayoutResIDByName(mContext, "activity_gmgoogle_pay"));
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        //AF Deep link 结果回调
        AppsFlyerLib
                .getInstance()
                .sendDeepLinkData(this);

        // Must be created here because the button handlers, onStop and onDestroy all call into
        // dialog without a null check.
        dialog = new GMDialog(mContext);

        //SDK初始化
        gmdata = new GMData(mContext);
        // gmapi has to exist before InitData, which calls getBalance on it.
        gmapi = new GMAPI(mContext);
        Balance = "0 ";
        gmapi.BalanceUnBrush();
        // Runs after Balance is set, so the text view shows "0 " until the server answers.
        InitData();

    }

    //***********************************事件代码********************************

    /**
     * [初始化数据]
     */
    public void InitData() {
        //获取需要购买的商品代码
        ItemCode = GMStatic.getItemCode();

        //显示账号
        text_UserId = (TextView) findViewById(Res.getIdResIDByName(mContext, "text_UserId"));
        // The view id is "text_cash", not a balance-named id; txtBalance is the field every
        // balance update writes to.
        txtBalance = (TextView) findViewById(Res.getIdResIDByName(mContext, "text_cash"));
        GMUsersManage userManage = new GMUsersManage(mContext);
        // Shows the logged-in user id, which btnCopy_Event later copies.
        text_UserId.setText(String.valueOf(userManage.getLoginUserId()));
        txtBalance.setText(Balance);
        //刷新余额
        gmapi.getBalance(new GMAPI.APIResult() {
            @Override
            public void OnSuccess(Object Data) {
                // Data is converted with toString, so whatever type the server returns is shown as
                // its string form.
                Balance = Data.toString();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBalance.setText(Balance);
                    }
                });
            }

            @Override
            public void OnError(String Msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On error the display falls back to the same "0 " used at start-up.
                        txtBalance.setText("0 ");
                    }
                });
            }
        });

    }

    /**
     * [关闭支付界面]
     *
     * @param v
     */
    public void btnClose_Event(View v) {
        // Result code 1 with an empty order makes ClosePay report OnError("fail").
        ClosePay(1, "");
    }

    /**
     * [余额支付]
     *
     * @param v
     */
    public void Btn_BalancePay(View v) {
        dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "Paying")));
        // The loading dialog stays until one of the two callbacks dismisses it.
        gmapi.BalancePay(new GMAPI.APIResult() {
            @Override
            public void OnSuccess(Object Data) {
                dialog.dismiss();
                dialog.Task(getString(Res.getStringResIDByName(mContext, "PaySuccess")));
                // The string from the server is passed on as the order number reported to
                // GMApp.gmPayResult.
                ClosePay(0, Data.toString());
            }

            @Override
            public void OnError(String Msg) {
                dialog.dismiss();
                dialog.Task(Msg);
                // Unlike errors on the Google Play path, a failed balance payment closes the
                // screen.
                ClosePay(1, "");
            }
        });
    }

    /**
     * [打开Google Play 接口]
     *
     * @param v
     */
    public void Btn_OpenGooglePlay(View v) {
        //判断网络是否正常
        if (!Comm.checkNetworkState(mContext)) {
            // With no network only a message is shown and no order is created.
            dialog.Task(getString(Res.getStringResIDByName(mContext, "NetworkError")));
        } else {
            Log.i("Google支付", "GMLog_初始化");
            //判断当前用户是哪种支付模式 令牌支付还是直接在APP上支付
            if (GMStatic.getGMConfig().getPaymentMode() == 3) {
                //通过令牌支付
                Log.i("令牌App支付", "GMLog_ GM平台开始下单 ——令牌支付模式");
                // Payment mode 3 selects the token app; every other mode goes to InAppbilling.
                dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "Paying")));
                // The second argument is empty on both order-creation calls here.
                gmapi.GMPay_CreateOrder(GMAPI.GMPayTypeId.CT_Google手機支付, "", new GMAPI.APIResult() {
                    @SuppressLint("HandlerLeak")
                    @Override
                    public void OnSuccess(Object Data) {
                        dialog.dismiss();
                        // Kept so onActivityResult can check that the token app's returned OrderSN
                        // matches this order.
                        OrderSN = Data.toString();
                        Log.i("令牌App支付", "GMLog_ GM平台下单成功 ——令牌支付模式");
                        // The token app is started from a new thread that prepares its own Looper;
                        // the Handler created after Looper.prepare binds to that looper.
                        new Thread(new Runnable() {
                            public void run() {
                                Looper.prepare();//在子线程中必须要调用次方法
                                final Message message = new Message();
                                final Bundle bundle = new Bundle();
                                Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                        //在这里判断处理消息
                                        new GMComm_TokenApp(mContext).Start(ItemCode, OrderSN);
                                    }

                                };
                                // The bundle is empty; handleMessage ignores the message contents
                                // and only uses it as a trigger.
                                message.setData(bundle);
                                // 把message对象传递给Handler对象
                                handler.sendMessage(message);

                                // Starts dispatching, which delivers the queued message and so
                                // calls GMComm_TokenApp.Start on this thread.
                                Looper.loop();//开启消息循环
                            }
                        }).start();
                    }

                    @Override
                    public void OnError(String Msg) {
                        dialog.dismiss();
                        // The activity stays open after a failed order so the user can try again.
                        dialog.Task(Msg);
                    }
                });
            } else {
                //调用Google服务进行支付
                InAppbilling();
            }
        }

    }


    //****************************GooglePlay 支付调用************************************

    /**
     * [初始化In-app Billing，成功后查询商品信息]
     */
    private void InAppbilling() {
        if (mIabHelper != null) {
            // A helper left by an earlier button press is disposed before a new one is set up.
            mIabHelper.dispose();
        }
        mIabHelper = new IabHelper(this, gmdata.get("GooglePlayKey"));
        // IabHelper debug logging is switched on unconditionally.
        mIabHelper.enableDebugLogging(true);

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {// 启动完成
                if (!result.isSuccess()) {
                    // The IabResult is appended to the localized message.
                    dialog.Task(getString(Res.getStringResIDByName(mContext, "setup_isSuccess")) + result);
                } else {
                    //（2）如果启动成功，则向helper询问产品信息
                    Log.i("Google支付", "GMLog_in-app biling成功,查询商品信息");
                    dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "Loading")));
                    ArrayList<String> GooglePlayItemList = new ArrayList<String>();
                    GooglePlayItemList.add(ItemCode);
                    // The query asks for details of one SKU, the current ItemCode, and reports to
                    // mGotInventoryListener.
                    mIabHelper.queryInventoryAsync(mGotInventoryListener, GooglePlayItemList);
                }
            }
        });
    }

    /**
     * [监听查询事件]
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Closes the "Loading" dialog shown before the query in every outcome.
            dialog.dismiss();
            if (result.isFailure()) {
                //查询失败
                Log.i("Google支付", "GMLog_查询商品信息失败");
                dialog.Task(getResources().getString(Res.getStringResIDByName(mContext, "query_inventory")) + result);
            } else {
                //查询成功
                SkuDetails skuDetails = inventory.getSkuDetails(ItemCode);
                // A missing SkuDetails means the store does not know ItemCode; the same
                // query_inventory message is shown and no order is made.
                if (skuDetails == null) {
                    dialog.Task(getResources().getString(Res.getStringResIDByName(mContext, "query_inventory")) + result);
                } else {
                    //（2.1）查看是否已经购买,如果同样的商品买过，消耗已购买的商品
                    Purchase purchase = inventory.getPurchase(ItemCode);
                    if (purchase != null) {
                        Log.i("Google支付", "GMLog_查询到有相同的物品，开始进行消耗，OrderSN" + OrderSN + ",DeveloperPayload=" + purchase.getDeveloperPayload());
                        // An already-owned copy is consumed so it can be bought again; consumption
                        // is asynchronous and order creation below starts without waiting for it.
                        mIabHelper.consumeAsync(inventory.getPurchase(purchase.getSku()), mConsumeFinishedListener);
                    }

                    //（2.2）向GM平台下单，进行商品购买
                    Log.i("Google支付", "查询商品成功,GM平台开始下单");
                    dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "Paying")));
                    // A server order is created only after the SKU has been found in the store.
                    gmapi.GMPay_CreateOrder(GMAPI.GMPayTypeId.CT_Google手機支付, "", new GMAPI.APIResult() {
                        @Override
                        public void OnSuccess(Object Data) {
                            dialog.dismiss();
                            // Overwrites any earlier OrderSN; the value becomes the developer
                            // payload checked in mPurchaseFinishedListener.
                            OrderSN = Data.toString();
                            Log.i("Google支付", "GMLog_GM平台下单成功");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.i("Google支付", "GMLog_GooglePlay开始购买");
                                    // 启动GooglePlay购买界面，购买结果在mPurchaseFinishedListener中处理，订单号作为DeveloperPayload
                                    mIabHelper.launchPurchaseFlow((Activity) mContext, ItemCode, GMApp.GMGoogplay_RequestCode, mPurchaseFinishedListener, OrderSN);
                                }
                            }).start();

                        }

                        @Override
                        public void OnError(String Msg) {
                            dialog.dismiss();
                            // The server's message is shown and the activity stays open.
                            dialog.Task(Msg);
                        }
                    });
                }
            }
        }
    };
    /*
     * 监听消耗事件
     * */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {
            // Success only closes the dialog; this listener is shared by the pre-purchase cleanup
            // and the post-purchase consume.
            if (result.isSuccess()) {
                dialog.dismiss();
                Log.i("Google支付", "GMLog_消耗成功");
            } else {
                Log.i("Google支付", "GMLog_消耗失败");
                // The IabResult is appended to the consume_failure text.
                dialog.Task(getString(Res.getStringResIDByName(mContext, "consume_failure")) + result);
            }
        }
    };
    /*
     * 购买商品监听事件
     * 流程：
     * （1）购买成功后调用mIabHelper.consumeAsync进行消耗处理，这样就能再购买
     * （2）校验DeveloperPayload与GM平台订单号是否一致
     * （3）商品一致时提交回调数据到GM平台结单
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Dismisses the dialog before any outcome is handled.
            dialog.dismiss();
            //1、如果支付失败
            if (result.isFailure()) {
                // Shows both the billing message and the numeric response code.
                dialog.Task(getString(Res.getStringResIDByName(mContext, "purchase_failure")) + "! message=" + result.getMessage() + "。response=" + result.getResponse());
            } else {
                //2、进行消耗处理
                mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                //3、支付单号不一致，属于无效单
                if (!OrderSN.equals(purchase.getDeveloperPayload())) {
                    // Example: OrderSN "A1" with payload "B2" shows purchase_failure_verify, sends
                    // nothing to the server and keeps the screen open.
                    dialog.Task(getString(Res.getStringResIDByName(mContext, "purchase_failure_verify")));
                } else {
                    //4、支付成功，支付相同的单据
                    if (purchase.getSku().equals(ItemCode)) {
                        //4.1、调用支付成功接口通知服务器更新
                        dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "GMPayCallback")));
                        Log.i("Google支付", "GMLog_支付完成，GM平台进行结单操作");
                        // Sends the server order number, the Google order id and the raw purchase
                        // JSON; this only runs when both the payload and the SKU match.
                        gmapi.GMPay_Callback(GMAPI.GMPayTypeId.CT_Google手機支付, OrderSN, purchase.getOrderId(), purchase.getOriginalJson(), new GMAPI.APIResult() {
                            @Override
                            public void OnSuccess(Object Data) {
                                dialog.dismiss();
                                //更新到Log中
                                Log.i("Google支付", "GMLog_支付完成，提交回调数据到平台");
                                dialog.Task(mContext.getString(Res.getStringResIDByName(mContext, "PaySuccess")));
                                // The local OrderSN, not the callback's Data, is reported as the
                                // finished order.
                                ClosePay(0, OrderSN);
                            }

                            @Override
                            public void OnError(String Msg) {
                                dialog.dismiss();
                                // A failed settlement leaves the screen open with the error
                                // message shown.
                                Log.i("Google支付", "GMLog_支付完成，GM平台结单失败，Msg=" + Msg);
                                //5、进入告警处理
                                dialog.Task(Msg);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * [处理GooglePlay购买及令牌支付的返回结果]
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base implementation runs before the request code is examined.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GMApp.GMGoogplay_RequestCode:
                if (null != mIabHelper) {
                    // IabHelper gets first chance at the result; if it does not claim it, super is
                    // called again.
                    if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                        Log.i("GooglePlay支付", "GMLog_进行回调");
                        super.onActivityResult(requestCode, resultCode, data);
                    } else {
                        Log.i("GooglePlay支付", "GMLog_onActivityResult结果已被IABUtil处理.");
                    }
                }
                // When no helper exists, a Google Play result is dropped.
                break;
            //通过Ekiplay Pay令牌调用App内支付，根据Result做对应的处理
            case GMComm_TokenApp.TokenApp_RequestCode: {
                Log.i("Control", "GMLog_ 接受Ekiplay Pay回调，resultCode=" + resultCode);
                // Only RESULT_OK is processed; any other result code leaves the screen as it is.
                if (resultCode == Activity.RESULT_OK) {
                    //正常处理数据
                    Bundle d = data.getExtras();
                    String tempOrderSN = d.getString("OrderSN", "");
                    final String ChannelOrderSN = d.getString("ChannelOrderSN", "");
                    // Each extra defaults to "" when absent.
                    final String OriginalJson = d.getString("OriginalJson", "");
                    Log.i("令牌App支付", "GMLog_ 收到回调:" + tempOrderSN + "|" + ChannelOrderSN);
                    //支付单号不一致，属于无效单
                    if (OrderSN.isEmpty() || !OrderSN.equals(tempOrderSN)) {
                        dialog.Task(getString(Res.getStringResIDByName(mContext, "purchase_failure_verify")));
                        break;
                    }
                    //提交回调数据到平台
                    dialog.LoadShow(getString(Res.getStringResIDByName(mContext, "GMPayCallback")));
                    // The token app's ChannelOrderSN and OriginalJson take the place of the Google
                    // order id and purchase JSON.
                    gmapi.GMPay_Callback(GMAPI.GMPayTypeId.CT_Google手機支付, OrderSN, ChannelOrderSN, OriginalJson, new GMAPI.APIResult() {
                        @Override
                        public void OnSuccess(Object Data) {
                            dialog.dismiss();
                            Log.i("令牌App支付", "GMLog_ 支付完成，提交回调数据到平台");
                            dialog.Task(mContext.getString(Res.getStringResIDByName(mContext, "PaySuccess")));
                            // Closes with success using the order number that passed the check
                            // above.
                            ClosePay(0, OrderSN);
                        }

                        @Override
                        public void OnError(String Msg) {
                            dialog.dismiss();
                            Log.i("令牌App支付", "GMLog_ 支付完成，GM平台结单失败，Msg=" + Msg);
                            //5、进入告警处理
                            dialog.Task(Msg);
                        }
                    });
                }
            }
            // Leaves the switch for every token-app result, processed or not.
            break;
            default:
                break;
        }
    }


    /**
     * [支付关闭]
     */
    public void ClosePay(final int Result, final String OrderSN) {
        // Posted to mHandler so the result callbacks and finish run on its looper.
        mHandler.post(new Runnable() {
            public void run() {
                if (Result == 0) {
                    // Only Result 0 counts as success; the server is told the result before
                    // GMApp.gmPayResult is called.
                    gmapi.GMPayment_Result(OrderSN);
                    GMApp.gmPayResult.OnSuccess(OrderSN);
                } else {
                    // Every non-zero Result reports the fixed text "fail" and drops the order
                    // number.
                    GMApp.gmPayResult.OnError("fail");
                }
                // The activity finishes on both branches.
                GMGooglePayActivity.this.finish();
            }
        });

    }

    /**
     * [复制粘贴]
     */
    public void btnCopy_Event(View v) {
        // text_UserId is set in InitData, so this guards a call made before it ran.
        if (text_UserId != null) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Example: user id 12345 copies as "ID:12345" under the label "Label".
            ClipData mClipData = ClipData.newPlainText("Label", "ID:" + text_UserId.getText());
            cm.setPrimaryClip(mClipData);
            dialog.Task(mContext.getString(Res.getStringResIDByName(mContext, "textCopySuccess")));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still showing when the activity is destroyed.
        dialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also closed on stop, so a loading dialog does not remain over the next screen.
        dialog.dismiss();
    }
}
