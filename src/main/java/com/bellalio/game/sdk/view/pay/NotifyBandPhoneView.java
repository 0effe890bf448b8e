/*
 * Prompts the user to bind a phone from inside the pay flow, offering three choices: open phone
 * binding in SDKActivity; give up and close both the dialog and the activity; or close the dialog,
 * which works only when MemberCenterFm.isPhoneBound is already true. Closing goes through a
 * Handler post rather than a direct dismiss.
 */
package com.bellalio.game.sdk.view.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cd.ll.game.common.util.CommonUtils;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;
import com.bellalio.game.sdk.widget.SdkDialog;

/**
 * 提示是否绑定手机
 * */
public class NotifyBandPhoneView implements View.OnClickListener {

	/**
	 * Bound to the looper of the thread that constructs this object, so the posted dismiss runs on
	 * that thread.
	 */
	private Handler handler = new Handler();
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			NotifyBandPhoneView.this.sdkDialog.dismiss();
		}
	};

	private Activity activity;
	private View convertMainView;

	private LinearLayout layBandGroup01;
	private LinearLayout layBandGroup02;
	private LinearLayout layBandGroup03;

	private SdkDialog sdkDialog;

	public NotifyBandPhoneView(Activity activity, SdkDialog sdkDialog) {
		this.activity = activity;
		this.sdkDialog = sdkDialog;
		init();
	}

	private void init() {
		convertMainView = LayoutInflater.from(activity).inflate(
				UtilResources.getLayoutId(activity,
						"ll_pay_notify_band_phone"), null);

		layBandGroup01 = (LinearLayout) convertMainView.findViewById(UtilResources.getId(
				activity, "ll_band_fl_group_01"));
		layBandGroup02 = (LinearLayout) convertMainView.findViewById(UtilResources.getId(
				activity, "ll_band_fl_group_02"));
		layBandGroup03 = (LinearLayout) convertMainView.findViewById(UtilResources.getId(
				activity, "ll_band_fl_group_03"));

		layBandGroup01.setOnClickListener(this);
		layBandGroup02.setOnClickListener(this);
		layBandGroup03.setOnClickListener(this);
	}

	public View getMainView() {
		return convertMainView;
	}

	private void boundPhone() {
		Intent intent = new Intent(activity, SDKActivity.class);
		intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_BINDING_PHONE);
		intent.putExtra(SdkPosition.KEY_POSITION_STRING, "手机号码绑定");
		activity.startActivity(intent);
	}

	// 通过Handler关闭对话框
	public void close() {
		// The dismiss runs on a later turn of the handler's loop, not before close returns.
		handler.post(mRunnable);
	}

	@Override
	public void onClick(View v) {
		if (v == layBandGroup01) {
			// 绑定手机号码
			boundPhone();

		} else if (v == layBandGroup02) {
			// 不用了
			close();
			// finish is called right after the dismiss is queued, so the activity starts finishing
			// before the dialog is dismissed.
			activity.finish();
		} else if (v == layBandGroup03) {
			// 看看就算
			if (MemberCenterFm.isPhoneBound) {
				// The static flag holds whatever the member center's last data load, or any other
				// writer, left in it; while it is false the dialog stays open.
				close();
			} else {
				CommonUtils.getInstance().toast(activity, "手机号码未绑定，请先绑定手机");
			}
		}
	}

}
