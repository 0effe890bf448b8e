/*
 * Collects a custom recharge amount in a dialog, validates it, and launches SDKActivity at the
 * pay-main position with the amount and the order fields copied from the Bundle, under the same
 * keys PayGameMainView reads. Cancel and the exit area report PAY_CANCEL and close the dialog;
 * confirm closes it without a callback after starting the activity.
 */
package com.bellalio.game.sdk.view.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cd.ll.game.common.util.UtilResources;
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.bellalio.game.sdk.SDKStatusCode;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.widget.SdkDialog;

public class PayGameUserEnterView extends RelativeLayout implements
		View.OnClickListener {

	/**
	 * Skips init, so no layout is added and the fields stay null.
	 */
	public PayGameUserEnterView(Context context) {
		super(context);
	}

	private Activity activity;
	private View convertMainView;
	private EditText edtUserEnterValue;
	private Button btnCancel;
	private Button btnConfirm;
	private SdkDialog dialog;
	private LinearLayout layRechargeUserEngerExit;
	private float moneyFloat;
	private Bundle bundle;
	private SDKCallBackListener sdkCallBackListener;
	/**
	 * The layout itself uses the application context, but inflation uses the activity, so the
	 * inflated views get the activity's theme.
	 */
	public PayGameUserEnterView(Activity activity, SdkDialog dialog, Bundle bundle, SDKCallBackListener sdkCallBackListener) {
		super(activity.getApplicationContext());
		this.activity = activity;
		this.dialog = dialog;
		this.sdkCallBackListener = sdkCallBackListener;
		this.bundle = bundle;

		init();
	}

	private void init() {
		convertMainView = LayoutInflater.from(activity).inflate(
				UtilResources.getLayoutId(activity, "ll_recharge_user_enter"), null);
		addView(convertMainView);
		layRechargeUserEngerExit = (LinearLayout) convertMainView
				.findViewById(UtilResources.getId(activity,
						"ll_recharge_user_enger_exit"));
		edtUserEnterValue = (EditText) convertMainView.findViewById(UtilResources.getId(activity,
				"ll_user_enter_value"));
		btnCancel = (Button) convertMainView.findViewById(UtilResources.getId(activity,
				"ll_cancel_button"));
		btnConfirm = (Button) convertMainView.findViewById(UtilResources.getId(activity,
				"ll_confirm_button"));
		layRechargeUserEngerExit.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnCancel) {
			dissmissDialog();
		} else if (v == layRechargeUserEngerExit) {
			dissmissDialog();
		} else if (v == btnConfirm) {
			// Set on every confirm, before validation, into the static listener field of
			// SDKActivity.
			SDKActivity.sdkCallBackListener = sdkCallBackListener;
			String money = edtUserEnterValue.getText().toString();
			// Rejects empty input and a lone decimal point; "0.00" passes here and is rejected by
			// the <= 0 check below.
			if(money  == null || money.length()==0 || ".".equals(money)){
				Utils.getInstance().toast(activity, "充值金额不能为空");
				return ;
			}
			// Truncates rather than rounds to two decimals: "12.345" has the dot at index 2 and
			// length 6, so cha is 4 and it becomes "12.34"; "12.3" (cha 2) is left as is.
			if(money.indexOf(".") != -1){
				int cha = money.length() - money.indexOf(".");
				if(cha > 2){
					money = money.substring(0, money.indexOf(".") + 3);
				}
			}
			moneyFloat = Float.valueOf(money);
			if(moneyFloat <= 0){
				Utils.getInstance().toast(activity, "充值金额最低不能小于0.01元");
				return ;
			}
			// Accepted amounts are above 0 and below 10000.
			if(moneyFloat >= 10000){
				Utils.getInstance().toast(activity, "最大充值金额不能超过一万元");
				return ;
			}
			Intent intent = new Intent(activity, SDKActivity.class);
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_PAY_MAIN);
			intent.putExtra("KEY_MONEY", moneyFloat);
			intent.putExtra("KEY_PRDUCTNAME", bundle.getString("KEY_PRDUCTNAME"));
			intent.putExtra("KEY_EXTINFO", bundle.getString("KEY_EXTINFO"));
			intent.putExtra("KEY_SERVERID",bundle.getString("KEY_SERVERID"));
			intent.putExtra("KEY_ROLEID", bundle.getString("KEY_ROLEID"));
			intent.putExtra("KEY_ROLENAME",bundle.getString("KEY_ROLENAME"));
			activity.startActivity(intent);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * The cancel callback fires only while the dialog is showing, so a tap after dismissal reports
	 * nothing.
	 */
	private void dissmissDialog() {
		if (dialog != null && dialog.isShowing()) {
			sdkCallBackListener.callBack(SDKStatusCode.PAY_CANCEL, activity.getResources().getString(UtilResources.getStringId(activity, "ll_pay_cancel")));
			dialog.dismiss();
		}
	}
}
