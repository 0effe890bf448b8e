/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (billing). It takes no money: the answer
 * is "cancelled by the user" (6001) unless a test's own call to setPaid(true) made it "paid"
 * (9000); no activity or an unsigned order string fails (4000). Called on a worker thread.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid;
	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/** Test hook: whether the next payments succeed. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public String pay(String payInfo) {
		// The SDK shows its pay screen over the activity, so it needs one and a signed order.
		if (activity == null || payInfo == null || !payInfo.matches(".*&sign=\"[^\"]+\".*")) {
			return "resultStatus={4000};memo={订单信息错误};result={}";
		}
		if (!paid) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
	}
}
