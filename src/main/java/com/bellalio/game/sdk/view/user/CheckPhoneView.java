/*
 * Verifies the phone number bound to the logged-in account by SMS code, then opens SDKActivity on
 * the screen given by nextPosition. getPhoneCode asks the server to send a code; on success it
 * starts a 60-second countdown driven by handler, which keeps the get-code text unclickable until
 * the countdown ends. authPhoneCode sends the phone, the typed code and the user id; on a success
 * status doNext starts the next screen, cancels any pending countdown tick and closes this one.
 * Both requests use the user id read once in initViewData and the same fixed binding value.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.content.Intent;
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
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;

/**
 * 短信验证
 */
public class CheckPhoneView extends SdkLinearLayoutView implements View.OnClickListener {
	private EditText edtPhoneNumber;
	private TextView txtGetCode;
	private EditText edtCode;
	private Button btnBinding;
	private TextView txtPhoneNumLabel;
	private TextView txtNotice;

	// 标题
	private String title;
	
	private int nextPosition;
	private String TAG = "CheckPhoneView";
	// 当前用户id
	private String userid;
	/**
	 * Sent unchanged as the binding parameter of both the code request and the verification
	 * request.
	 */
	private int binding = 2;
	// 计数
	private int recLen = 60;
	// 倒计时handler
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each what==1 message is one tick: recLen drops by one and is shown, and another tick
			// is queued 1000 ms later until recLen reaches 0. Starting from 60, the first tick
			// shows 59 one second after the code is sent. The 60th tick reaches zero, restores the
			// get-code text, makes it clickable again and resets recLen to 60 for the next
			// request.
			switch (msg.what) {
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

	/**
	 * The handler field initializer has already run by the time this body executes, so handler
	 * exists for the later requests. initViewData needs the widgets bound and also caches the
	 * login user id.
	 */
	public CheckPhoneView(Activity activity,String title, int nextPosition) {
		super(activity);
		this.nextPosition = nextPosition;
		this.title=title;
		initViewData();
	}

	@Override
	public View setContentView() {
		return LayoutInflater.from(activity).inflate(UtilResources.getLayoutId(activity, "ll_binding_phone"), null);
	}

	@Override
	public void initView() {
		edtPhoneNumber = (EditText) convertView.findViewById(UtilResources.getId(activity, "ll_phone_number_et"));
		txtGetCode = (TextView) convertView.findViewById(UtilResources.getId(activity, "ll_get_code"));
		edtCode = (EditText) convertView.findViewById(UtilResources.getId(activity, "ll_code_et"));
		btnBinding = (Button) convertView.findViewById(UtilResources.getId(activity, "ll_binding_ok"));
		txtPhoneNumLabel = (TextView) convertView.findViewById(UtilResources.getId(activity, "ll_phone_num_label"));
		txtNotice = (TextView) convertView.findViewById(UtilResources.getId(activity, "ll_notice_text"));
		txtGetCode.setOnClickListener(this);
		btnBinding.setOnClickListener(this);
	}

	@Override
	public View.OnClickListener layBackListener() {
		return this;
	}

	private void initViewData() {
		txtHead.setText("验证手机号码");
		txtPhoneNumLabel.setText("现在已绑定的手机号码:");
		edtPhoneNumber.setHint("请输入手机号码");
		// Four targets get a specific hint; any other nextPosition leaves the layout's own notice
		// text.
		if (nextPosition == SdkPosition.POSITION_SECURITYQUESTION_SET) {
			txtNotice.setText("注:验证成功后可绑定新密保问题");
		} else if (nextPosition == SdkPosition.POSITION_BINDING_PHONE) {
			txtNotice.setText("注:验证成功后可绑定新手机号码");
		} else if (nextPosition == SdkPosition.POSITION_CHANGE_PASSWORD) {
			txtNotice.setText("注:验证成功后可设置登录密码");
		} else if (nextPosition == SdkPosition.POSITION_SET_PAY_PASS) {
			txtNotice.setText("注:验证成功后可设置支付密码");
		}
		btnBinding.setText("验证手机");
		// Read only once, at construction; if it is null, both requests stop with the
		// not-logged-in toast and send nothing.
		userid = Utils.getInstance().getLoginUserid(activity);// 获取当前用户id
	}

	@Override
	public void onClick(View v) {
		if (v == txtGetCode) {
			//获取手机验证码
			getPhoneCode();
		} else if (v == btnBinding) {
			// 认证手机验证码
			authPhoneCode();
		} else if (v == layBack) {
			activity.finish();
		}
	}

	private void doNext() {
		Intent intent = new Intent(activity, SDKActivity.class);
		intent.putExtra(SdkPosition.KEY_POSITION, nextPosition);
		intent.putExtra(SdkPosition.KEY_POSITION_STRING, title);
		activity.startActivity(intent);
		// Pending ticks are removed before finishing, so no countdown message stays queued for
		// this view after it closes.
		handler.removeMessages(1);
		activity.finish();
	}

	/**
	 * 获取手机验证码
	 */
	private void getPhoneCode() {
		// Checks run in order (network, then login id, then phone format), and each failure
		// returns before any progress is shown or any request is sent.
		if (!Utils.getInstance().checkNet(activity)) {
			return;
		}
		if (userid == null) {
			Utils.getInstance().toast(activity, "没有登录");
			return;
		}
		// 校验手机号码
		final String phone = edtPhoneNumber.getText().toString();
		if (!Utils.getInstance().formatPhone(activity, phone)) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
		params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
		params.put("phone", phone);
		params.put("userid", userid);
		params.put("binding", binding);
		Utils.getInstance().showProgress(activity, "正在获取验证码");
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_GET_PHONE_CODE, params, new SdkAsyncHttpResponseHandler(activity) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i(CheckPhoneView.this.TAG, new String(responseBody));
				Map<String, Object> dataMap = (Map<String, Object>) CheckPhoneView.this.jsonObjectCoder.decode(new String(responseBody), null);
				Log.i(CheckPhoneView.this.TAG, dataMap.toString());
				// Only a 200 reply with status 1 starts the countdown. The first tick is queued
				// one second later, and the text is made unclickable at once so repeat taps cannot
				// request another code while the countdown runs. Other statuses show the server's
				// msg and leave the text clickable.
				if (statusCode == 200) {
					int status = Integer.parseInt(dataMap.get("status").toString());
					if (status == 1) {
						// 显示重新获取倒计时
						Message message = handler.obtainMessage(1);
						handler.sendMessageDelayed(message, 1000);
						txtGetCode.setClickable(false);
					} else {
						Utils.getInstance().toast(CheckPhoneView.this.activity, dataMap.get("msg").toString());
					}
				}
			}
		});
	}

	/**
	 * 认证手机号码
	 */
	private void authPhoneCode() {
		if (!Utils.getInstance().checkNet(activity)) {
			return;
		}
		if (userid == null) {
			Utils.getInstance().toast(activity, "没有登录");
			return;
		}
		// 校验手机号码和验证码
		final String phoneCode = edtCode.getText().toString();
		final String phone = edtPhoneNumber.getText().toString();
		// The phone is checked before the code, so when both are invalid only the phone check
		// runs.
		if (!Utils.getInstance().formatPhone(activity, phone)) {
			return;
		}
		if (!Utils.getInstance().formatPhoneCode(activity, phoneCode)) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
		params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
		params.put("phone", phone);
		params.put("code", phoneCode);
		params.put("userid", userid);
		// The same binding value as the code request is sent, together with the phone and the
		// typed code.
		params.put("binding", binding);
		Utils.getInstance().showProgress(activity, "正在加载");
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_AUTH_PHONE_CODE, params, new SdkAsyncHttpResponseHandler(activity) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Map<String, Object> dataMap = (Map<String, Object>) CheckPhoneView.this.jsonObjectCoder.decode(new String(responseBody), null);
				Log.i(CheckPhoneView.this.TAG, dataMap.toString());
				if (statusCode == 200) {
					int status = Integer.parseInt(dataMap.get("status").toString());
					// Status 1 means the code matched and moves on through doNext; other statuses
					// toast the server's msg, and a non-200 code does nothing.
					if (status == 1) {
						doNext();
					} else {
						Utils.getInstance().toast(CheckPhoneView.this.activity, dataMap.get("msg").toString());
					}
				}
			}
		});
	}
}
