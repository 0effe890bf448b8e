/*
 * Stand-in for Tencent's Unipay payment SDK (billing) used with MSDK sign-in. It takes no money:
 * pay answers "cancelled" unless a test's own call to setPaid(true) made it "paid", and "error"
 * when a required argument is missing. The answer comes later on the main thread, like the SDK's.
 */
package com.tencent.unipay;

import android.app.Activity;
import android.os.Handler;

public class UnipayAPI {
	public static final int RESULT_PAID = 0;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_CANCEL = 2;

	public interface PayCallback {
		void onPayResult(int resultCode, String resultMsg);
	}

	private static volatile boolean paid;

	/** Test hook: whether the next payments succeed. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * Saves saveValue game coins to the account; every argument is required.
	 * sessionId / sessionType: "openid" / "kp_actoken" for QQ, "hy_gameid" / "wc_actoken" for WeChat.
	 */
	public static void pay(Activity activity, String offerId, String openId, String payToken,
			String sessionId, String sessionType, String zoneId, String pf, String pfKey,
			String saveValue, final PayCallback callback) {
		String[] names = { "offerId", "openId", "payToken", "sessionId", "sessionType", "zoneId",
				"pf", "pfKey", "saveValue" };
		String[] values = { offerId, openId, payToken, sessionId, sessionType, zoneId, pf, pfKey,
				saveValue };
		int code = paid ? RESULT_PAID : RESULT_CANCEL;
		String msg = paid ? "充值成功：" + saveValue : "用户取消支付";
		for (int i = 0; i < names.length; i++) {
			if (values[i] == null || values[i].length() == 0) {
				code = RESULT_ERROR;
				msg = "参数错误：缺少" + names[i];
				break;
			}
		}
		final int resultCode = code;
		final String resultMsg = msg;
		new Handler(activity.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onPayResult(resultCode, resultMsg);
			}
		});
	}
}
