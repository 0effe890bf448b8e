/*
 * Asks the logged-in user to re-enter the login password and, once the server accepts it, opens
 * SDKActivity on the screen given by nextPosition. The constructor stores the target and title,
 * then fills the header and a hint that depends on that target. The check button and the back
 * layout both route through onClick. doCheck runs local checks and posts the encoded password with
 * the app metadata and user id; on a success status it calls doNext, which starts the next screen
 * and closes this one.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.content.Intent;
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
 * 验证登录密码界面
 */
public class CheckPasswordView extends SdkLinearLayoutView implements View.OnClickListener {
	// 验证旧密码控件
	private EditText edtCheckPassword;
	private Button btnCheckPass;
	private TextView txtNotice;
	// 下一页面的id
	private int nextPosition;
	// 标题
	private String title;

	/**
	 * Both fields are set before initViewData runs, because it reads nextPosition to pick the hint
	 * and dereferences txtHead and txtNotice, so those widgets must already be bound when
	 * super(activity) returns.
	 */
	public CheckPasswordView(Activity activity, String title, int nextPosition) {
		super(activity);
		this.nextPosition = nextPosition;
		this.title=title;
		initViewData();
	}

	@Override
	public View setContentView() {
		return LayoutInflater.from(activity).inflate(UtilResources.getLayoutId(activity, "ll_check_password"), null);
	}

	@Override
	public void initView() {
		edtCheckPassword = (EditText) convertView.findViewById(UtilResources.getId(activity, "ll_check_password"));
		btnCheckPass = (Button) convertView.findViewById(UtilResources.getId(activity, "ll_check_pass_bt"));
		txtNotice = (TextView) convertView.findViewById(UtilResources.getId(activity, "ll_notice_text"));
		btnCheckPass.setOnClickListener(this);
	}

	@Override
	public View.OnClickListener layBackListener() {
		return this;
	}

	private void initViewData() {
		txtHead.setText("验证登录密码");
		// Only the password-change and phone-binding targets get a hint; any other nextPosition
		// keeps whatever notice text the layout supplies.
		switch (nextPosition) {
		case SdkPosition.POSITION_CHANGE_PASSWORD:
			txtNotice.setText("注：验证成功后可设置新密码");
			break;
		case SdkPosition.POSITION_BINDING_PHONE:
			txtNotice.setText("注：验证成功后可绑定手机号码");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnCheckPass) {
			doCheck();
		} else if (v == layBack) {
			activity.finish();
		}
	}

	/**
	 * Checks run in order and each failure returns here with no request: no network, then a
	 * password rejected by formatPass, then no stored login id. The progress is shown and the
	 * request sent only after all three pass.
	 */
	private void doCheck() {
		if (!Utils.getInstance().checkNet(activity)) {
			return;
		}
		String password = edtCheckPassword.getText().toString();
		boolean isPasswordRegular = Utils.getInstance().formatPass(activity, password);
		if (!isPasswordRegular) {
			return;
		}
		final String userid = Utils.getInstance().getLoginUserid(activity);
		if (userid == null) {
			Utils.getInstance().toast(activity, "没有登录");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
		params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
		// The server receives the result of md5Encode.authEncode, not the typed text.
		params.put("password", md5Encode.authEncode(password, null));
		params.put("userid", userid);
		Utils.getInstance().showProgress(activity, "正在验证密码...");
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_CHECK_PASSWORD, params, new SdkAsyncHttpResponseHandler(activity) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				Map<String, Object> dataMap = (Map<String, Object>) CheckPasswordView.this.jsonObjectCoder.decode(new String(response), null);
				// A non-200 code leaves the screen as it is. Within a 200 reply, status 1 means
				// the password matched; any other status, for example 0, toasts the server's msg
				// and stays on this screen.
				if (statusCode == 200) {
					int status = Integer.parseInt(dataMap.get("status").toString());
					if (status == 1) {
						doNext();
					} else {
						Utils.getInstance().toast(CheckPasswordView.this.activity, dataMap.get("msg").toString());
					}
				}
			}
		});
	}

	private void doNext() {
		Intent intent = new Intent(activity, SDKActivity.class);
		intent.putExtra(SdkPosition.KEY_POSITION, nextPosition);
		// nextPosition goes under both the position key and the next-position key, so the new
		// SDKActivity finds the same target under either. Finishing here keeps this check screen
		// out of the back stack.
		intent.putExtra(SdkPosition.KEY_POSITION_NEXT, nextPosition);
		intent.putExtra(SdkPosition.KEY_POSITION_STRING, title);
		activity.startActivity(intent);
		activity.finish();
	}
}
