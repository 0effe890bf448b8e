/*
 * Drives a game-payment screen. It inflates the pay layout, then posts the user, server and amount
 * to fetch the account's coin balance and pay signature, and only after that reply arrives does it
 * wire the pay options. Choosing the coin balance opens a BalancePay dialog. Choosing any other
 * option first places an order on the server; the flag carried along then sends the flow either to
 * the Alipay PayTask on a worker thread or to a full-screen PayWebView. Results come back through
 * three Handlers and end in a listener callback (success, error or cancel) followed by dismissing
 * the host dialog.
 */
package com.bellalio.game.sdk.view.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.bellalio.game.sdk.SDKStatusCode;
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

public class PayGameMainView implements View.OnClickListener {

	private Activity activity;
	private View convertMainView;

	private TextView txtPayCurrentAccountValue;
	private TextView txtPayTradeNameValue;
	private TextView txtPayTradePriceValue;
	private TextView txtPayAccountBalanceValue;

	private LinearLayout layPhoneCard;
	private LinearLayout layCoinPay;
	private LinearLayout layGameCardPay;
	private LinearLayout layAlipay;
	private LinearLayout layTenPay;
	private Button btnCancel;

	private SdkDialog dialog;

	public SDKCallBackListener sdkCallBackListener;

	/**
	 * Flags passed from onClick to placeOrder to choose the pay path; FALG_ALI_PAY is also reused
	 * as the Message what that alipayHandler switches on.
	 */
	private static final int FALG_ALI_PAY = 1; // 支付宝
	private static final int FALG_GAME_CARD_PAY = 2; // 游戏点卡
	private static final int FALG_PHONE_CARD_PAY = 3; // 话费
	private static final int FLAG_TEN_PAY = 4; // 财付通
	/**
	 * dataMap holds the decoded balance response (account, pay_coin, coin, sign_pay, isCoin,
	 * isFristPay, phone) and orderDataMap holds the placed order; the pay-option clicks read
	 * these, so they depend on viewData having run.
	 */
	private Map<String, Object> dataMap;
	private Map<String, Object> orderDataMap;
	private Map<String, Object> balancePayDataMap;
	private String payCoin; // 提交的支付礼券总数
	private String paySign; // 提交支付礼券的签名
	private float money;
	private String serverid;
	private String productName;
	private String extInfo;
	private String roleId;
	private String roleName;
	private Map<String, Object> orderInfoDataMap;
	/**
	 * Built as a field initializer, so it delivers on the thread that constructs this view; the
	 * worker thread in doAlipay posts here, so the callbacks run there rather than on the payment
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	public Handler alipayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FALG_ALI_PAY: {
				// msg.obj is the map built in doAlipay, with the raw pay result under result and
				// the order number under orderNum.
				AliPayResult payResult = new AliPayResult(
						((Map<String, Object>) msg.obj).get("result").toString());
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知
					callBackSucc(((Map<String, Object>) msg.obj).get("orderNum")
							.toString());
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// 8000 is handled the same as 9000; any other status sends no callback and
					// leaves the dialog open.
					callBackSucc(((Map<String, Object>) msg.obj).get("orderNum")
							.toString());
				}
				break;
			}
			}
		}
	};

	private Bundle bundle;
	private JsonObjectCoder jsonObjectCoder;
	private SdkDialog payBalanceDialog;
	/**
	 * Reads the order fields under the same keys PayGameUserEnterView puts as Intent extras.
	 * colorSpan must be set before getData because viewData uses it, and init must run before
	 * getData because the response writes into the views that init finds.
	 */
	public PayGameMainView(Activity activity, SdkDialog dialog, Bundle bundle,
			SDKCallBackListener sdkCallBackListener) {
		this.activity = activity;
		this.dialog = dialog;
		this.bundle = bundle;
		this.sdkCallBackListener = sdkCallBackListener;
		money = bundle.getFloat("KEY_MONEY");
		productName = bundle.getString("KEY_PRDUCTNAME");
		extInfo = bundle.getString("KEY_EXTINFO");
		serverid = bundle.getString("KEY_SERVERID");
		roleId = bundle.getString("KEY_ROLEID");
		roleName = bundle.getString("KEY_ROLENAME");
		colorSpan = new ForegroundColorSpan(Color.RED);
		jsonObjectCoder = new JsonObjectCoder();
		init();
		getData();
	}

	/**
	 * Inflates with a null parent, so callers take the view from getMainView; only the cancel
	 * button gets a listener here, and the pay options are wired later in viewData.
	 */
	private void init() {
		convertMainView = LayoutInflater.from(activity).inflate(
				UtilResources.getLayoutId(activity, "ll_pay_main"), null);
		txtPayTradeNameValue = (TextView) convertMainView.findViewById(UtilResources.getId(activity,
				"ll_pay_trade_name_value"));
		txtPayTradePriceValue = (TextView) convertMainView.findViewById(UtilResources.getId(activity,
				"ll_pay_trade_price_value"));
		txtPayAccountBalanceValue = (TextView) convertMainView.findViewById(UtilResources.getId(activity,
				"ll_pay_account_balance_value"));
		txtPayCurrentAccountValue = (TextView) convertMainView.findViewById(UtilResources.getId(activity,
				"ll_pay_current_account_value"));

		layAlipay = (LinearLayout) convertMainView.findViewById(UtilResources.getId(activity,
				"lay_alipay"));
		btnCancel = (Button) convertMainView.findViewById(UtilResources.getId(activity,
				"ll_cancel_button"));
		layCoinPay = (LinearLayout) convertMainView.findViewById(UtilResources.getId(activity,
				"lay_coin_pay"));
		layGameCardPay = (LinearLayout) convertMainView.findViewById(UtilResources.getId(activity,
				"lay_game_card_pay"));
		layPhoneCard = (LinearLayout) convertMainView.findViewById(UtilResources.getId(activity,
				"lay_phone_pay"));
		layTenPay = (LinearLayout) convertMainView.findViewById(UtilResources.getId(activity,
				"lay_ten_pay"));
		btnCancel.setOnClickListener(this);
		txtPayTradeNameValue.setText(productName);
	}

	public View getMainView() {
		return convertMainView;
	}

	/**
	 * With no logged-in user it only shows a toast and returns, leaving the pay options unwired so
	 * that only cancel responds.
	 */
	private void getData() {
		String userid = Utils.getInstance().getLoginUserid(activity);
		if (userid == null) {
			Utils.getInstance().toast(activity, "没有登录");
			return;
		}
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("userid", userid);
		postMap.put("serverid", serverid);
		postMap.put("money", String.valueOf(money));

		String appsecret = UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity);
		// Example: userid 42 and money 6.0f sign the MD5 of "42#6.0#" plus the app secret; the
		// posted money uses the same String.valueOf, so the server can rebuild that string.
		postMap.put("sign",
				Md5.MD5(userid + "#" + String.valueOf(money) + "#" + appsecret));
		Utils.getInstance().showProgress(activity, "正在加载余额");
		TwitterRestPayClient.post(
				SdkManager.DEBUG,
				SdkUrl.PAY_MSG,
				new FetchSdkUrlParams(activity).fetchParams(postMap),
				new SdkAsyncHttpResponseHandler(activity) {

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// The body is decoded before the status check; a non-200 code does nothing
						// further, and any status key present in the body is treated as failure
						// and reports msg as an error.
						dataMap = (Map<String, Object>) jsonObjectCoder.decode(
								new String(response), null);
						if (statusCode == 200) {
							if (dataMap.get("status") != null) {
								callBackError(dataMap.get("msg").toString());
							} else {
								viewData();
							}
						}
					}
				});
	}

	/**
	 * Fills the price and balance lines, keeps pay_coin and sign_pay for later requests, and only
	 * now enables the pay options.
	 */
	private void viewData() {
		txtPayCurrentAccountValue.setText(dataMap.get("account").toString());
		payCoin = dataMap.get("pay_coin").toString();
		String coinPriceAll = String.format("%1$s示例币", payCoin);
		txtPayTradePriceValue
				.setText(getBuilderString(payCoin, coinPriceAll));
		String coin = dataMap.get("coin").toString();
		String coinMsgAll = String.format("%1$s示例币", coin);
		// coin is in hundredths of the yuan shown: "250" renders as 250示例币 with (2.5元) appended.
		txtPayAccountBalanceValue.setText(getBuilderString(coin, coinMsgAll)
				.append("(" + (Float.valueOf(coin).floatValue() / 100f) + "元)"));
		paySign = dataMap.get("sign_pay").toString();
		layAlipay.setOnClickListener(this);
		layCoinPay.setOnClickListener(this);
		layGameCardPay.setOnClickListener(this);
		layPhoneCard.setOnClickListener(this);
		layTenPay.setOnClickListener(this);
		// A first payment whose phone value is not exactly 11 characters opens the bind-phone
		// dialog.
		if(dataMap.get("isFristPay") !=null && dataMap.get("isFristPay").toString().equals("1")){
			if(dataMap.get("phone").toString().length()!=11){
				showNotifyPhone();
			}
		}
	}
	
	/**
	 * Posted to the UI thread; the dialog ignores back and outside touches, so closing it is left
	 * to the view that is given the dialog.
	 */
	private void showNotifyPhone(){
		activity.runOnUiThread(new Runnable() {
			@Override
            public void run() {
				SdkDialog sdkDialog = new SdkDialog(activity,
						UtilResources.getStyleId(activity, "ll_dialog_login"));
				sdkDialog
						.setContentView(new NotifyBandPhoneView(
								activity, sdkDialog).getMainView());
				sdkDialog.setCanceledOnTouchOutside(false);
				sdkDialog.setCancelable(false);
				sdkDialog.show();
            }
		});
	}

	@Override
	public void onClick(View v) {
		// The pay options only reach here after viewData has set their listeners, so dataMap,
		// payCoin and paySign are already loaded; coin pay also needs isCoin equal to "1".
		if (v == btnCancel) {
			callCancel();
		} else if (v == layCoinPay) {
			if (dataMap.get("isCoin") != null
					&& dataMap.get("isCoin").toString().equals("1")) {
				doBalancePay();
			} else {
				Utils.getInstance().toast(activity, "账户余额不足，请选择其他方式充值");
			}
		} else if (v == layAlipay) {
			placeOrder(FALG_ALI_PAY);
		} else if (v == layTenPay) {
			placeOrder(FLAG_TEN_PAY);
		} else if (v == layGameCardPay) {
			placeOrder(FALG_GAME_CARD_PAY);
		} else if (v == layPhoneCard) {
			placeOrder(FALG_PHONE_CARD_PAY);
		}
	}

	/**
	 * flag is final so the response callback can choose the pay path once the order comes back.
	 */
	private void placeOrder(final int flag) {
		// 支付宝，话费，游戏点卡，财付通
		String userid = Utils.getInstance().getLoginUserid(activity);
		if (userid == null) {
			Utils.getInstance().toast(activity, "没有登录");
			return;
		}
		String channelid = UtilMataData.getUtilMataData().getMetaDataChannel(activity);
		String appsecret = UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity);
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("userid", userid);
		postMap.put("payCoin", payCoin);
		postMap.put("paySign", paySign);
		postMap.put("serverid", serverid);
		postMap.put("roleid", roleId);
		postMap.put("rolename", roleName);
		postMap.put("extInfo", extInfo);
		postMap.put("channelid", channelid);
		// The signed fields are joined with # in this fixed order with the secret last; a null
		// bundle value is concatenated as the text null, while the map receives a null value.
		postMap.put(
				"sign",
				Md5.MD5(userid + "#" + payCoin + "#" + paySign + "#" + serverid
						+ "#" + roleId + "#" + roleName + "#" + channelid + "#"
						+ extInfo + "#" + appsecret));
		Utils.getInstance().showProgress(activity, "正在加载");
		TwitterRestPayClient.post(SdkManager.DEBUG, SdkUrl.PAY_MAIN_PLACE_ORDER,
				new FetchSdkUrlParams(activity).fetchParams(postMap),
				new SdkAsyncHttpResponseHandler(activity) {

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						orderDataMap = (Map<String, Object>) jsonObjectCoder
								.decode(new String(response), null);
						if (statusCode == 200) {
							// Status "1" dispatches by flag, "-1" ends the payment with an error
							// callback, and any other status only shows msg as a toast, leaving
							// the screen open for another option.
							String statusString = orderDataMap.get("status")
									.toString();
							if (statusString.equals("1")
									&& flag == FALG_ALI_PAY) { // 支付宝支付
								doAlipay();
							} else if (statusString.equals("1")
									&& flag == FLAG_TEN_PAY) { // 财付通
								doWebPay("tenpay");
							} else if (statusString.equals("1")
									&& flag == FALG_GAME_CARD_PAY) { // 游戏点卡
								doWebPay("gamecard");
							} else if (statusString.equals("1")
									&& flag == FALG_PHONE_CARD_PAY) { // 话费充值
								doWebPay("phonecard");
							} else if (statusString.equals("-1")) {
								callBackError(orderDataMap.get("msg").toString());
							} else {
								Utils.getInstance().toast(
										activity,
										orderDataMap.get("msg").toString());
							}
						}
					}
				});
	}

	/**
	 * 礼券支付
	 */
	private void doBalancePay() {
		// BalancePay receives this object along with payCoin and paySign; the dialog is kept in a
		// field so bablancePayHandler can dismiss it.
		payBalanceDialog = new SdkDialog(activity, UtilResources.getStyleId(
				activity, "ll_dialog_login"));
		payBalanceDialog.setContentView(new BalancePay(
				this, activity, payBalanceDialog, payCoin, paySign, bundle)
				.getMainView());
		payBalanceDialog.show();
	}

	/**
	 * web支付使用
	 */
	private void doWebPay(String paytype) {
		// Kept in payWebDialog so webPayHandler can close it; the dialog is shown before payGame
		// starts on the order.
		payWebDialog = new SdkDialog(activity, UtilResources.getStyleId(activity, "ll_full_screen_dialog"));
		PayWebView payWebView = new PayWebView(activity, payWebDialog , "pay_game");
		payWebDialog.setContentView(payWebView.getMainView());
		payWebDialog.show();
		payWebView.payGame(this, orderDataMap , productName, paytype );
	}

	@SuppressWarnings("unchecked")
	private void doAlipay() {
		Alipay alipay = new Alipay(activity);
		// orderInfo is a nested map in the order response that supplies the money and orderNum
		// used to build the request.
		orderInfoDataMap= (Map<String, Object>) orderDataMap.get("orderInfo");
		final String orderInfo = alipay.getOrderInfo(productName, "ALIPAY_MOBILE", orderInfoDataMap.get("money").toString(),
				orderInfoDataMap.get("orderNum").toString(),2);
		// 对订单做签名
		String sign = alipay.sign(orderInfo);
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ alipay.getSignType();
		// PayTask.pay blocks until the payment UI finishes, so it runs on a new thread and the
		// outcome returns through alipayHandler with the order number beside the raw result.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口，获取支付结果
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
		// 在子线程中调用支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private ForegroundColorSpan colorSpan;

	/**
	 * Colors the first occurrence of currentString. Example: "120" in "120示例币" gives start 0 and
	 * end 3.
	 */
	private SpannableStringBuilder getBuilderString(String currentString,
			String allString) {
		int start = allString.indexOf(currentString);
		int end = start + currentString.length();
		SpannableStringBuilder ppBuilder = new SpannableStringBuilder(allString);
		ppBuilder.setSpan(colorSpan, start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return ppBuilder;
	}

	/**
	 * callBackSucc, callBackError and callCancel all notify the listener first and then dismiss
	 * the host dialog.
	 */
	public void callBackSucc(String orderNmu) {
		sdkCallBackListener.callBack(SDKStatusCode.PAY_SUCCESS, orderNmu);
		dissmissDialog();
	}

	/**
	 * On BALANCE_PAY_SUCC it closes the balance dialog, then maps status "1" to success with
	 * orderNum, "-1" to an error with msg, and anything else to a fixed error text.
	 */
	@SuppressLint("HandlerLeak")
	public Handler bablancePayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BalancePay.BALANCE_PAY_SUCC: {
					balancePayDataMap = (Map<String, Object>) msg.obj;
					if(payBalanceDialog!=null && payBalanceDialog.isShowing()){
						payBalanceDialog.dismiss();
					}
					String status = balancePayDataMap.get("status").toString();
					if (status.equals("1")) { // 支付成功
						callBackSucc(balancePayDataMap.get("orderNum").toString());
					}else if(status.equals("-1")){
						callBackError(balancePayDataMap.get("msg").toString());
					}else{
						callBackError("其他错误，请联系示例科技技术支持");
					}
					break;
				}
			}
		}
	};
	
	/**
	 * what 1 closes the web dialog and reports a cancel to the listener.
	 */
	public Handler webPayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: { 
				balancePayDataMap = (Map<String, Object>) msg.obj;
				if(payWebDialog!=null && payWebDialog.isShowing()){
					payWebDialog.dismiss();
				}
				callCancel();
				break;
			}
			}
		}

	};

	public void callBackError(String msg) {
		sdkCallBackListener.callBack(SDKStatusCode.PAY_ERROR, msg);
		dissmissDialog();
	}

	private void callCancel() {
		sdkCallBackListener
				.callBack(
						SDKStatusCode.PAY_CANCEL,
						activity.getResources().getString(UtilResources.getStringId(activity, "ll_pay_cancel")));
		dissmissDialog();
	}

	/**
	 * The guard makes a second outcome call, or a call after the dialog has closed, do nothing.
	 */
	private void dissmissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	private SdkDialog payWebDialog;
}
