/*
 * Loads a payment page into a WebView. The page URL carries order or user fields plus the app id
 * and key from meta-data. Each pay method first records the calling screen's handler, then builds
 * the parameters and loads the page. Leaving the page, by the back control or by cancelling the
 * dialog, sends message 1 to that handler with the stored order data. Only payGame stores order
 * data, so the coin top-up flows send a null object.
 */
package com.bellalio.game.sdk.view.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.widget.SdkDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.Map;

/**
 * 类描述：网页支付（财付通、游戏点卡、话费卡）。返回时给调用者的 webPayHandler 发 what == 1。
 */
public class PayWebView implements View.OnClickListener {
	private Activity activity;
	private View convertMainView;
	private WebView webView;
	/** 调用者（PayCoinMainView 或 PayGameMainView）的 webPayHandler */
	private Handler webPayHandler;
	/**
	 * Set only by payGame; it stays null in the coin top-up flows.
	 */
	private Map<String, Object> orderData;

	/**
	 * @param from "pay_balance"（充值榴莲币）或 "pay_game"（游戏支付）；调用者由支付方法的参数确定
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public PayWebView(Activity activity, SdkDialog sdkDialog, String from) {
		this.activity = activity;
		convertMainView = View.inflate(activity, UtilResources.getLayoutId(activity, "ll_recharge_main"), null);
		convertMainView.findViewById(UtilResources.getId(activity, "ll_recharge_back")).setOnClickListener(this);
		webView = (WebView) convertMainView.findViewById(UtilResources.getId(activity, "ll_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		// 按返回键关闭对话框时也算离开支付页
		sdkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// back() uses webPayHandler, which is set only once one of the pay methods has
				// run.
				back();
			}
		});
	}

	public View getMainView() {
		return convertMainView;
	}

	/** 充值榴莲币：财付通 */
	public void tenPayCoin(PayCoinMainView payCoinMainView, Map<String, Object> orderData) {
		webPayHandler = payCoinMainView.webPayHandler;
		// The Tenpay coin top-up sends only the order number and amount, plus the app fields that
		// loadPayPage adds.
		loadPayPage(SdkUrl.PAY_COIN_TENPAY, orderParams(orderData));
	}

	/** 充值榴莲币：点卡（cardType 为 "phonecard" 或 "gamecard"） */
	public void yeePayCoin(PayCoinMainView payCoinMainView, String cardType) {
		webPayHandler = payCoinMainView.webPayHandler;
		RequestParams params = new RequestParams();
		params.put("userid", Utils.getInstance().getLoginUserid(activity));
		params.put("cardType", cardType);
		// The card top-up sends the logged-in user id and the card type, and no order number.
		loadPayPage(SdkUrl.PAY_COIN_YEEPAY, params);
	}

	/** 游戏支付：payType 为 "tenpay"、"gamecard" 或 "phonecard" */
	public void payGame(PayGameMainView payGameMainView, Map<String, Object> orderData,
			String productName, String payType) {
		webPayHandler = payGameMainView.webPayHandler;
		this.orderData = orderData;
		RequestParams params = orderParams(orderData);
		params.put("productName", productName);
		params.put("cardType", payType);
		// Any payType other than "tenpay", such as "gamecard" or "phonecard", loads the card path.
		loadPayPage("tenpay".equals(payType) ? SdkUrl.PAY_COIN_TENPAY : SdkUrl.PAY_COIN_YEEPAY, params);
	}

	/** 下单应答里 orderInfo 的订单号和金额 */
	@SuppressWarnings("unchecked")
	private RequestParams orderParams(Map<String, Object> orderData) {
		// Expects a nested map under "orderInfo" with orderNum and money; a missing entry throws
		// when toString is called on null.
		Map<String, Object> orderInfo = (Map<String, Object>) orderData.get("orderInfo");
		RequestParams params = new RequestParams();
		params.put("orderNum", orderInfo.get("orderNum").toString());
		params.put("money", orderInfo.get("money").toString());
		return params;
	}

	private void loadPayPage(String path, RequestParams params) {
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
		// DEBUG selects the test domain, and the path is appended to whichever domain is chosen.
		String domain = SdkManager.DEBUG ? SdkUrl.PAY_DOMAIN_TEST : SdkUrl.PAY_DOMAIN;
		// The parameters are appended to the full URL as a query string.
		webView.loadUrl(AsyncHttpClient.getUrlWithQueryString(true, domain + path, params));
	}

	@Override
	public void onClick(View v) {
		back();
	}

	private void back() {
		// Message what is 1 and obj is orderData.
		webPayHandler.sendMessage(webPayHandler.obtainMessage(1, orderData));
	}
}
