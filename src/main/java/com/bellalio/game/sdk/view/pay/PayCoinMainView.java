/*
 * Runs the coin top-up screen inside a dialog supplied by the caller. The constructor inflates the
 * layout and at once posts the user id, the amount and an MD5 signature to the balance-check
 * endpoint. If that reply has no "status" key, viewData shows the account, price and balance,
 * stores pay_coin and sign_pay, and only then turns on the payment rows. Choosing a row posts an
 * order request that reuses the stored values. A reply status of "1" then starts either Alipay's
 * PayTask on a background thread or a full-screen web pay dialog, and both handlers end by
 * dismissing the outer dialog.
 */
package com.bellalio.game.sdk.view.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestPayClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.util.Md5;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.view.task.FetchSdkUrlParams;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.view.task.alipay.AliPayResult;
import com.bellalio.game.sdk.view.task.alipay.Alipay;
import com.bellalio.game.sdk.widget.SdkDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * @描述: 充值榴莲币支付信息界面.
 */
@SuppressLint("HandlerLeak")
public class PayCoinMainView implements View.OnClickListener {

    private Context context;
    private View convertMainView;
    private Button btnCancel;

    private TextView txtPayTradePrice;
    private TextView txtPayCurrentAccount;
    private TextView txtPayAccountBalance;

    private LinearLayout layAlipay;
    private LinearLayout layPhoneCard;
    private LinearLayout layTenPay;

    private JsonObjectCoder jsonObjectCoder;
    private SdkDialog dialog;

    /**
     * Receives the Alipay result that the background pay thread posts, so the result is handled on
     * the thread that built this view.
     */
    public Handler alipayHandler;
    /**
     * Handles what == 1 by closing the web pay dialog if it is showing, then the outer dialog.
     */
    public Handler webPayHandler;

    /**
     * Amount in yuan. It is sent and signed in its String.valueOf form, so 10 becomes "10.0".
     */
    private float moneyFloat;
    /**
     * Decoded balance-check reply, read by viewData.
     */
    private Map<String, Object> dataMap;
    /**
     * Copied from the balance reply and forwarded unchanged in the order request and its
     * signature. It stays null until viewData runs.
     */
    private String payCoin;
    private String paySign;

    private Map<String, Object> orderDataMap;
    private Map<String, Object> orderInfoDataMap;

    /**
     * Each flag serves both as the order type passed to placeOrder and, for Alipay, as the
     * Message.what value that alipayHandler matches.
     */
    private static final int FALG_ALI_PAY = 1;
    private static final int FLAG_TEN_PAY = 3;

    /**
     * Holds the most recent web pay dialog so webPayHandler can close it. Each doTenPay or
     * doYeePay call replaces it.
     */
    private SdkDialog payWebDialog;

    /**
     * 构造方法
     *
     * @param context
     */
    public PayCoinMainView(Context context, SdkDialog dialog, float moneyFloat) {
        // A Handler made with no Looper argument binds to the constructing thread's looper.
        alipayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FALG_ALI_PAY:
                        @SuppressWarnings("unchecked")
                        Map<String, Object> msgMap = (Map<String, Object>) msg.obj;
                        // Statuses "9000" and "8000" both close the dialog. Any other status
                        // leaves the screen open so the user can choose again.
                        AliPayResult payResult = new AliPayResult(msgMap.get("result").toString());
                        String resultStatus = payResult.getResultStatus();
                        if (TextUtils.equals(resultStatus, "9000")) {
                            dissmissDialog();
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            dissmissDialog();
                        }
                        break;
                }
            }
        };

        webPayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // The null check covers a message that arrives before any web pay dialog
                        // was created.
                        if (payWebDialog != null && payWebDialog.isShowing()) {
                            payWebDialog.dismiss();
                        }
                        dissmissDialog();
                        break;
                }
            }
        };
        this.context = context;
        this.dialog = dialog;
        this.moneyFloat = moneyFloat;
        this.jsonObjectCoder = new JsonObjectCoder();
        // initView must run first, because the reply handled in getData writes into the text views
        // it finds.
        initView();
        getData();
    }

    /**
     * 初始化View.
     */
    private void initView() {
        convertMainView = LayoutInflater.from(context).inflate(
                UtilResources.getLayoutId(context, "ll_pay_balance_main"), null);
        btnCancel = (Button) convertMainView.findViewById(UtilResources.getId(context, "ll_cancel_button"));
        btnCancel.setOnClickListener(this);
        txtPayTradePrice = (TextView) convertMainView.findViewById(UtilResources.getId(context, "ll_pay_trade_price_value"));
        txtPayCurrentAccount = (TextView) convertMainView.findViewById(UtilResources.getId(context, "ll_pay_current_account_value"));
        txtPayAccountBalance = (TextView) convertMainView.findViewById(UtilResources.getId(context, "ll_pay_account_balance_value"));

        layAlipay = (LinearLayout) convertMainView.findViewById(UtilResources.getId(context, "lay_alipay"));
        layPhoneCard = (LinearLayout) convertMainView.findViewById(UtilResources.getId(context, "lay_phone_pay"));
        layTenPay = (LinearLayout) convertMainView.findViewById(UtilResources.getId(context, "lay_ten_pay"));
    }

    /**
     * 获取数据
     */
    public void getData() {
        String userid = Utils.getInstance().getLoginUserid(context);
        if (userid == null) {
            Utils.getInstance().toast(context, "没有登录");
        } else {
            Map<String, String> postMap = new HashMap<String, String>();
            postMap.put("userid", userid);
            postMap.put("money", String.valueOf(moneyFloat));
            String appsecret = UtilMataData.getUtilMataData().getMetaDataPrivatekey(context);
            // The signature joins the fields with '#' in a fixed order. For example, userid "42",
            // money 10.0 and secret S give MD5("42#10.0#S").
            postMap.put("sign", Md5.MD5(userid + "#" + String.valueOf(moneyFloat) + "#" + appsecret));
            Utils.getInstance().showProgress(context, "正在加载余额");
            TwitterRestPayClient.post(SdkManager.DEBUG, SdkUrl.PAY_COIN_CHECK_USER, new FetchSdkUrlParams(context).fetchParams(postMap), new SdkAsyncHttpResponseHandler(context) {
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The body is decoded before statusCode is checked. A non-200 code then leads
                    // to no branch here.
                    dataMap = (Map<String, Object>) jsonObjectCoder.decode(new String(response), null);

                    if (statusCode == 200) {
                        // The mere presence of a "status" key, whatever its value, is treated as
                        // an error.
                        if (dataMap.get("status") != null) {
                            Utils.getInstance().toast(context, "支付数据异常，请重试");
                            dissmissDialog();
                        } else {
                            viewData();
                        }
                    }
                }
            });
        }
    }

    public View getMainView() {
        return convertMainView;
    }

    /**
     * 显示数据
     */
    private void viewData() {
        txtPayCurrentAccount.setText(dataMap.get("account").toString());

        String coin = dataMap.get("coin").toString();
        payCoin = dataMap.get("pay_coin").toString();

        txtPayTradePrice.setText(payCoin + "榴莲币(1元=100榴莲币)");
        // The balance in coins is divided by 100 to get yuan, so "250" is shown as 250榴莲币(2.5元).
        txtPayAccountBalance.setText(coin + "榴莲币(" + (Float.valueOf(coin) / 100) + "元)");
        paySign = dataMap.get("sign_pay").toString();

        // Listeners are attached only here, so tapping a payment row before the balance arrives
        // does nothing.
        layAlipay.setOnClickListener(this);
        layPhoneCard.setOnClickListener(this);
        layTenPay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by comparing view identity, in branch order.
        if (v == btnCancel) {
            dissmissDialog();
        } else if (v == layAlipay) {
            placeOrder(FALG_ALI_PAY);
        } else if (v == layTenPay) {
            placeOrder(FLAG_TEN_PAY);
        } else if (v == layPhoneCard) {
            doYeePay("phonecard");
        } else if (v == layPhoneCard) {
            doYeePay("gamecard");
        }
    }

    private void placeOrder(final int flag) {
        String userid = Utils.getInstance().getLoginUserid(context);
        if (userid == null) {
            Utils.getInstance().toast(context, "没有登录");
        } else {
            // payCode stays empty for any other flag.
            String payCode = "";
            if (flag == FALG_ALI_PAY) {
                payCode = "ALIPAY_MOBILE";
            } else if (flag == FLAG_TEN_PAY) {
                payCode = "TENPAY";
            }

            String channelid = UtilMataData.getUtilMataData().getMetaDataChannel(context);
            String appsecret = UtilMataData.getUtilMataData().getMetaDataPrivatekey(context);

            Map<String, String> postMap = new HashMap<String, String>();
            postMap.put("userid", userid);
            postMap.put("payCoin", payCoin);
            postMap.put("payCode", payCode);
            postMap.put("paySign", paySign);
            postMap.put("channelid", channelid);
            // The signature order is userid#payCoin#paySign#channelid#payCode#secret, which
            // differs from the order the map entries are added in.
            postMap.put("sign", Md5.MD5(userid + "#" + payCoin + "#" + paySign + "#" + channelid + "#" + payCode + "#" + appsecret));
            Utils.getInstance().showProgress(context, "正在加载");
            TwitterRestPayClient.post(SdkManager.DEBUG, SdkUrl.PAY_COIN_ORDER, new FetchSdkUrlParams(context).fetchParams(postMap), new SdkAsyncHttpResponseHandler(context) {
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    orderDataMap = (Map<String, Object>) jsonObjectCoder.decode(new String(response), null);
                    if (statusCode == 200) {
                        // A status of "1" together with the flag picks the payment path. "-1"
                        // shows a generic toast, and any other status shows the server's "msg".
                        String statusString = orderDataMap.get("status").toString();
                        if (statusString.equals("1") && flag == FALG_ALI_PAY) {
                            doAlipay();
                        } else if (statusString.equals("1") && flag == FLAG_TEN_PAY) {
                            doTenPay("tenpay");
                        } else if (statusString.equals("-1")) {
                            Utils.getInstance().toast(context, "获取订单失败，请稍后重试");
                        } else {
                            Utils.getInstance().toast(context, orderDataMap.get("msg").toString());
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void doAlipay() {
        Alipay alipay = new Alipay((Activity) context);
        // The nested orderInfo map supplies money and orderNum. It is kept in a field so the
        // background runnable can read orderNum.
        orderInfoDataMap = (Map<String, Object>) orderDataMap.get("orderInfo");
        String orderInfo = alipay.getOrderInfo("榴莲币", "ALIPAY_MOBILE", orderInfoDataMap.get("money").toString(), orderInfoDataMap.get("orderNum").toString(), 1);
        String sign = alipay.sign(orderInfo);
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // payInfo is orderInfo followed by &sign="<encoded sign>"& and then the string returned by
        // getSignType.
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + alipay.getSignType();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the user finishes, so it runs on a new thread. Its
                // result comes back to alipayHandler as a message whose what is FALG_ALI_PAY,
                // together with the order number.
                PayTask alipay = new PayTask((Activity) context);
                String result = alipay.pay(payInfo);
                Message msg = new Message();
                Map<String, Object> msgMap = new HashMap<String, Object>();
                msgMap.put("result", result);
                msgMap.put("orderNum", orderInfoDataMap.get("orderNum").toString());
                msg.what = FALG_ALI_PAY;
                msg.obj = msgMap;
                alipayHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void doTenPay(String cardType) {
        // Opens a full-screen dialog hosting PayWebView, then hands that view this object and the
        // whole order reply.
        payWebDialog = new SdkDialog(context, UtilResources.getStyleId(context, "ll_full_screen_dialog"));
        PayWebView payWebView = new PayWebView((Activity) context, payWebDialog, "pay_balance");
        payWebDialog.setContentView(payWebView.getMainView());
        payWebDialog.show();
        payWebView.tenPayCoin(this, orderDataMap);
    }

    private void doYeePay(String cardType) {
        payWebDialog = new SdkDialog(context, UtilResources.getStyleId(context, "ll_full_screen_dialog"));
        PayWebView payWebView = new PayWebView((Activity) context, payWebDialog, "pay_balance");
        payWebDialog.setContentView(payWebView.getMainView());
        payWebDialog.show();
        // This path makes no order request here. It passes this object and the card type straight
        // to PayWebView.
        payWebView.yeePayCoin(this, cardType);
    }

    /**
     * Closes only the dialog passed to the constructor. A second call does nothing, because it
     * checks isShowing.
     */
    public void dissmissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
