/*
 * Pays through the Tencent Unipay SDK with the tickets saved by TencentLoginMainView. The platform
 * of the last MSDK login picks WeChat or QQ session names. A paid result posts the payment details
 * to the server to query the balance, and only the server's reply decides success or error. Every
 * outcome goes to the listener given to the constructor.
 */
package com.bellalio.game.sdk.view.task.tencent;

import android.app.Activity;

import com.bellalio.game.sdk.SDKStatusCode;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.view.task.FetchSdkUrlParams;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.view.tencent.TencentData;
import com.bellalio.game.sdk.view.tencent.TencentLoginMainView;
import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestPayClient;
import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.unipay.UnipayAPI;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 腾讯支付：用 MSDK 登录得到的票据充值，成功后向服务器查询余额；向游戏回报 223 / 221 / 222。
 */
public class TencentUnipay {
	private Activity activity;
	/**
	 * Results go to this listener, not to SdkManager's.
	 */
	private SDKCallBackListener listener;

	public TencentUnipay(Activity activity, SDKCallBackListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void pay(final float money, final String serverId, final String roleId,
			final String roleName, final String extInfo) {
		LoginRet ret = new LoginRet();
		// Reads the last MSDK login record only to tell whether it was WeChat.
		WGPlatform.WGGetLoginRecord(ret);
		final boolean weixin = EPlatform.getEnum(ret.platform) == EPlatform.ePlatform_Weixin;
		// The float is truncated toward zero: 6.9 becomes "6" and 0.5 becomes "0".
		final String saveValue = String.valueOf((int) money);
		UnipayAPI.pay(activity, TencentData.offerId, TencentLoginMainView.openId,
				TencentLoginMainView.payToken, weixin ? "hy_gameid" : "openid",
				weixin ? "wc_actoken" : "kp_actoken", serverId, TencentLoginMainView.pf,
				TencentLoginMainView.pfKey, saveValue, new UnipayAPI.PayCallback() {
					@Override
					public void onPayResult(int resultCode, String resultMsg) {
						if (resultCode == UnipayAPI.RESULT_PAID) {
							// A paid result only starts the balance query; PAY_SUCCESS is reported
							// once the server confirms it.
							getBalance(weixin, saveValue, serverId, roleId, roleName, extInfo);
						} else if (resultCode == UnipayAPI.RESULT_CANCEL) {
							listener.callBack(SDKStatusCode.PAY_CANCEL, resultMsg);
						} else {
							listener.callBack(SDKStatusCode.PAY_ERROR, resultMsg);
						}
					}
				});
	}

	private void getBalance(boolean weixin, String saveValue, String serverId, String roleId,
			String roleName, String extInfo) {
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("openid", TencentLoginMainView.openId);
		postMap.put("openkey", TencentLoginMainView.openKey);
		postMap.put("pay_token", TencentLoginMainView.payToken);
		postMap.put("pf", TencentLoginMainView.pf);
		postMap.put("pfkey", TencentLoginMainView.pfKey);
		postMap.put("zoneid", serverId);
		postMap.put("offerid", TencentData.offerId);
		postMap.put("platform", weixin ? "wx" : "qq");
		postMap.put("money", saveValue);
		postMap.put("roleid", roleId);
		postMap.put("rolename", roleName);
		postMap.put("extinfo", extInfo);
		// The base handler closes this dialog when the reply arrives.
		Utils.getInstance().showProgress(activity, "正在查询余额");
		TwitterRestPayClient.post(SdkManager.DEBUG, SdkUrl.TENCENT_UNIPAY_GET_BALANCE,
				new FetchSdkUrlParams(activity).fetchParams(postMap),
				new SdkAsyncHttpResponseHandler(activity) {

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String body = new String(response);
						Map<String, Object> dataMap = (Map<String, Object>) new JsonObjectCoder()
								.decode(body, null);
						// Success needs HTTP 200, a decodable body and a status of "1";
						// String.valueOf lets a numeric 1 and the text "1" both match. The raw
						// body is passed to the game.
						if (statusCode == 200 && dataMap != null
								&& "1".equals(String.valueOf(dataMap.get("status")))) {
							listener.callBack(SDKStatusCode.PAY_SUCCESS, body);
						} else {
							// An undecodable body gives a fixed message; otherwise the server's
							// msg is used, which becomes "null" if absent.
							listener.callBack(SDKStatusCode.PAY_ERROR, dataMap == null
									? "查询余额失败" : String.valueOf(dataMap.get("msg")));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response,
							Throwable error) {
						// super shows the network-error toast before the error is reported.
						super.onFailure(statusCode, headers, response, error);
						listener.callBack(SDKStatusCode.PAY_ERROR, "查询余额失败");
					}
				});
	}
}
