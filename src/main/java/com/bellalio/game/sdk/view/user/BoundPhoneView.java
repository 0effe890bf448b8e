/*
 * Binds a phone number to the logged-in user. One tap requests an SMS code and starts a 60-second
 * countdown on the "get code" link. A second action submits the code, and on success sets
 * MemberCenterFm.isPhoneBound, shows a message and finishes the activity three seconds later. A
 * single Handler runs both the countdown messages and the delayed close, and the close runnable
 * cancels any pending countdown message.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestUserClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;

public class BoundPhoneView extends SdkLinearLayoutView implements
		View.OnClickListener {
	private String TAG = "BindingPhoneView";
	private String userid;
	/**
	 * Sent as "binding" with both requests and never changed here.
	 */
	private int binding = 1;
	private EditText edtPhoneNumber, edtCode;
	private TextView txtGetCode;
	private Button btnBinding;
	/**
	 * Seconds left in the resend countdown. It is reset to 60 when the countdown ends.
	 */
	private int recLen = 60;
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) { // handle message
			switch (msg.what) {
			// Each what == 1 message lowers recLen and schedules the next one a second later until
			// it reaches zero. For example, the first message shows 59. At recLen 1 it drops to 0,
			// the text returns to the "get code" label, the link becomes clickable again and
			// recLen goes back to 60.
			case 1:
				recLen--;
				txtGetCode.setText(recLen + "秒后重试");
				if (recLen > 0) {
					Message message = handler.obtainMessage(1);
					handler.sendMessageDelayed(message, 1000);
				} else {
					txtGetCode.setText("获取验证码");
					txtGetCode.setClickable(true);
					recLen = 60;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// Removing pending countdown messages stops the handler from updating the view after
			// the activity finishes.
			handler.removeMessages(1);
			activity.finish();
		}
	};

	public BoundPhoneView(Activity activity, String headName) {
		super(activity);
		txtHead.setText(headName);
	}

	@Override
	public View setContentView() {
		return LayoutInflater.from(activity).inflate(
				UtilResources.getLayoutId(activity, "ll_binding_phone"), null);
	}

	@Override
	public void initView() {
		edtPhoneNumber = (EditText) convertView.findViewById(UtilResources
				.getId(activity, "ll_phone_number_et"));
		txtGetCode = (TextView) convertView.findViewById(UtilResources.getId(
				activity, "ll_get_code"));
		edtCode = (EditText) convertView.findViewById(UtilResources.getId(
				activity, "ll_code_et"));
		btnBinding = (Button) convertView.findViewById(UtilResources.getId(
				activity, "ll_binding_ok"));
		txtGetCode.setOnClickListener(this);
		btnBinding.setOnClickListener(this);
		// The user id is read once, when the view is built. Both requests refuse to run while it
		// is null.
		userid = Utils.getInstance().getLoginUserid(activity);

	}

	@Override
	public View.OnClickListener layBackListener() {
		// Returning this routes back-button clicks to onClick, which finishes the activity when v
		// is layBack.
		return this;
	}

	@Override
	public void onClick(View v) {
		if (v == txtGetCode) {
			getPhoneCode();
		} else if (v == btnBinding) {
			authPhoneCode();
		} else if (v == layBack) {
			activity.finish();
		}
	}

	/**
	 * 获取验证码
	 */
	private void getPhoneCode() {
		// When checkNet returns false, this method does nothing more.
		if(Utils.getInstance().checkNet(activity)){
			if(userid == null){
				Utils.getInstance().toast(activity, "没有登录");
				return;
			}
			String phone = edtPhoneNumber.getText().toString();
			if (!Utils.getInstance().formatPhone(activity, phone)) {
				return;
			}

			// App credentials come from the app's metadata and are sent with the phone, user id
			// and binding flag.
			RequestParams params = new RequestParams();
			params.put("appid", UtilMataData.getUtilMataData()
					.getMetaDataAppid(activity));
			params.put("appkey", UtilMataData.getUtilMataData()
					.getMetaDataAppkey(activity));
			params.put("appsecret", UtilMataData
					.getUtilMataData().getMetaDataPrivatekey(activity));
			params.put("phone", phone);
			params.put("userid", userid);
			params.put("binding", binding);
			Utils.getInstance().showProgress(activity, "正在获取验证码");
			TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_GET_PHONE_CODE,
					params, new SdkAsyncHttpResponseHandler(activity) {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {
							Log.i(TAG, new String(response));
							Map<String, Object> dataMap = (Map<String, Object>) BoundPhoneView.this.jsonObjectCoder
									.decode(new String(response), null);
							Log.i(TAG, dataMap.toString());
							if (statusCode == 200) {
								int status = Integer.parseInt(dataMap.get(
										"status").toString());
								if (status == 1) {
									// The countdown starts only when the server reports status 1.
									// The link stays unclickable until the countdown ends, which
									// blocks repeat requests.
									Message message = handler.obtainMessage(1);
									handler.sendMessageDelayed(message, 1000);
									txtGetCode.setClickable(false);
								} else {
									Utils.getInstance().toast(activity,
											dataMap.get("msg")
													.toString());
								}
							}
						}
					});
		}
	}

	private void authPhoneCode() {
		if(Utils.getInstance().checkNet(activity)){
			if(userid == null){
				Utils.getInstance().toast(activity, "没有登录");
				return;
			}
			String phoneCode = edtCode.getText().toString();
			String phone = edtPhoneNumber.getText().toString();
			// Both fields must pass their checks. The phone is read again from the field, so
			// whatever it holds now is sent with the code.
			if (!(Utils.getInstance().formatPhone(activity, phone) && Utils
					.getInstance().formatPhoneCode(activity, phoneCode))) {
				return;
			}
			RequestParams params = new RequestParams();
			params.put("appid", UtilMataData.getUtilMataData()
					.getMetaDataAppid(activity));
			params.put("appkey", UtilMataData.getUtilMataData()
					.getMetaDataAppkey(activity));
			params.put("appsecret", UtilMataData
					.getUtilMataData().getMetaDataPrivatekey(activity));
			params.put("phone", phone);
			params.put("code", phoneCode);
			params.put("userid", userid);
			params.put("binding", binding);
			Utils.getInstance().showProgress(activity, "正在加载");
			TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_AUTH_PHONE_CODE,
					params, new SdkAsyncHttpResponseHandler(activity) {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {
							Map<String, Object> dataMap = (Map<String, Object>) BoundPhoneView.this.jsonObjectCoder
									.decode(new String(response), null);
							Log.i(TAG, dataMap.toString());
							if (statusCode == 200) {
								int status = Integer.parseInt(dataMap.get(
										"status").toString());
								if (status == 1) {
									// This static flag lets the member center see that a phone is
									// now bound.
									MemberCenterFm.isPhoneBound = true;
									layErrorLayer.setVisibility(View.VISIBLE);
									txtErrorMsg.setText("恭喜您，手机号码绑定成功");
									close();
								} else {
									Utils.getInstance().toast(activity,
											dataMap.get("msg")
													.toString());
								}
							}
						}
					});
		}
	}

	/**
	 * The activity finishes 3000 ms after this is called, so the success message stays visible
	 * until then.
	 */
	public void close() {
		handler.postDelayed(mRunnable, 3000);
	}
}
