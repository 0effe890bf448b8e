/*
 * Runs the balance-payment step of the pay flow. It inflates a password form, checks the entered
 * pay password, then posts a signed coin-payment request and reports success to the owning
 * PayGameMainView through its handler. The constructor copies the order values and the extra-info,
 * server and role fields from the Bundle and builds the view at once, so getMainView is ready
 * right after construction. The cancel button closes the supplied dialog, and the forgot-password
 * link opens SDKActivity to verify the phone before a new pay password is set.
 */
package com.bellalio.game.sdk.view.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestPayClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.code.impl.MD5Encode;
import com.cd.ll.game.common.util.Md5;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.task.FetchSdkUrlParams;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.widget.SdkDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 余额支付
 * */
public class BalancePay implements View.OnClickListener {

	private Activity activity;
	private View convertMainView;
	private SdkDialog dialog;

	private EditText edtPayPassword;// 支付密码
	private Button btnRechargeAndPay;// 支付
	private Button btnCancel; // 取消支付
	private TextView txtForgetPassword;// 忘记密码

	/**
	 * Owner of the pay flow; only its bablancePayHandler is used here, to deliver the success
	 * message.
	 */
	private PayGameMainView payMainView;

	private String payCoin;
	private String paySign;
	private String extInfo;
	private String serverid;
	private String roleId;
	private String roleName;

	private JsonObjectCoder jsonObjectCoder;

	public static final int BALANCE_PAY_SUCC = 1;// 余额支付成功

	/**
	 * Last decoded pay response; callBackSucc sends this map, so it must be filled before that
	 * call, as the response handler does.
	 */
	private Map<String, Object> balancePayDataMap;// 余额支付

	/**
	 * The bundle must not be null; a missing key just leaves the matching field null.
	 */
	public BalancePay(PayGameMainView payMainView, Activity activity,
			SdkDialog dialog, String payCoin, String paySign, Bundle bundle) {
		this.payMainView = payMainView;
		this.activity = activity;
		this.dialog = dialog;
		this.payCoin = payCoin;
		this.paySign = paySign;
		this.extInfo = bundle.getString("KEY_EXTINFO");
		this.serverid = bundle.getString("KEY_SERVERID");
		this.roleId = bundle.getString("KEY_ROLEID");
		this.roleName = bundle.getString("KEY_ROLENAME");
		this.jsonObjectCoder = new JsonObjectCoder();
		init();
	}

	private void init() {
		convertMainView = LayoutInflater.from(activity).inflate(
				UtilResources.getLayoutId(activity, "ll_balance_pay"), null);

		edtPayPassword = (EditText) convertMainView.findViewById(UtilResources
				.getId(activity, "ll_pay_password"));

		btnCancel = (Button) convertMainView.findViewById(UtilResources.getId(
				activity, "ll_cancel_button"));
		btnCancel.setOnClickListener(this);

		btnRechargeAndPay = (Button) convertMainView.findViewById(UtilResources
				.getId(activity, "ll_recharge_and_pay"));
		btnRechargeAndPay.setOnClickListener(this);

		txtForgetPassword = (TextView) convertMainView
				.findViewById(UtilResources.getId(activity,
						"ll_forget_password"));
		txtForgetPassword.setOnClickListener(this);
	}

	public View getMainView() {
		return convertMainView;
	}

	@Override
	public void onClick(View v) {
		if (v == btnRechargeAndPay) {
			doBalancePay();
		} else if (v == btnCancel) {
			dissmissDialog();
		} else if (v == txtForgetPassword) {
			// 设置支付密码
			resetPayPass();
		}
	}

	private void resetPayPass() {
		Intent intent = new Intent(activity, SDKActivity.class);
		intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_CHECK_PHONE);
		intent.putExtra(SdkPosition.KEY_POSITION_STRING, "验证手机号码");
		intent.putExtra(SdkPosition.KEY_POSITION_NEXT, SdkPosition.POSITION_SET_PAY_PASS);
		activity.startActivity(intent);
	}

	private void doBalancePay() {
		// Checks run in this order on the raw input, so a 5-character password with a space
		// reports the space first; only a 6 to 12 character password with no spaces is encoded and
		// sent.
		String payPassword = edtPayPassword.getText().toString();

		if (TextUtils.isEmpty(payPassword)) {
			Utils.getInstance().toast(activity, "请输入支付密码");

		} else if (payPassword.contains(" ")) {
			Utils.getInstance().toast(activity, "密码不能有空格");

		} else if (payPassword.length() < 6 || payPassword.length() > 12) {
			Utils.getInstance().toast(activity, "密码要求6-12位之间");

		} else {
			// From here on only the encoded value is used, both in the post and inside the
			// signature.
			payPassword = new MD5Encode().authEncode(payPassword, null);

			final String userid = Utils.getInstance()
					.getLoginUserid(activity);

			if (userid == null) {
				Utils.getInstance().toast(activity, "没有登录");
				return;
			}

			String appsecret = UtilMataData.getUtilMataData()
					.getMetaDataPrivatekey(activity);

			String channelid = UtilMataData.getUtilMataData()
					.getMetaDataChannel(activity);

			Map<String, String> postMap = new HashMap<String, String>();

			postMap.put("userid", userid);
			postMap.put("payCoin", payCoin);
			postMap.put("paySign", paySign);
			postMap.put("payPassword", payPassword);
			postMap.put("serverid", serverid);
			postMap.put("roleid", roleId);
			postMap.put("rolename", roleName);
			postMap.put("channelid", channelid);
			postMap.put("extInfo", extInfo);
			// The signature is the Md5 of ten values joined by "#" in a fixed order, ending with
			// the app secret, which is not itself put in postMap. Changing any value, the order or
			// the separator gives a different digest, and a null field enters the string as
			// "null".
			postMap.put("sign", Md5.MD5(userid + "#" + payPassword + "#"
					+ payCoin + "#" + paySign + "#" + serverid + "#" + roleId
					+ "#" + roleName + "#" + channelid + "#" + extInfo + "#" + appsecret));

			Utils.getInstance().showProgress(activity, "正在加载努力加载...");

			TwitterRestPayClient.post(SdkManager.DEBUG, SdkUrl.PAY_GAME_USER_COIN,
					new FetchSdkUrlParams(activity).fetchParams(postMap),
					new SdkAsyncHttpResponseHandler(activity) {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {
							balancePayDataMap = (Map<String, Object>) jsonObjectCoder.decode(
									new String(response), null);
							if (statusCode == 200) {
								String status = balancePayDataMap.get("status")
										.toString();

								// Status "1" and "-1" are both handled as success; any other
								// status shows the server's msg text and leaves the dialog open.
								if (status.equals("1") || status.equals("-1")) {
									// 支付成功
									callBackSucc();

								} else {
									Utils.getInstance().toast(
											activity,
											balancePayDataMap.get("msg")
													.toString());
								}
							}
						}
					});
		}

	}

	private void dissmissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Builds a message with what set to BALANCE_PAY_SUCC and the response map as obj, and queues
	 * it on the owner's handler, so the owner reacts on that handler's thread rather than inside
	 * this callback.
	 */
	public void callBackSucc() {
		Message msg = new Message();
		msg.what = BALANCE_PAY_SUCC;
		msg.obj = balancePayDataMap;
		payMainView.bablancePayHandler.sendMessage(msg);
	}
}
