/*
 * Login dialog content with two panels, one for account and password and one for phone and code,
 * of which one is shown at a time. Each submit validates locally, checks the network, shows
 * progress and posts with the app fields from FetchSdkUrlParams. Both logins share one response
 * handler, which hands status-1 replies to LoginSucc and otherwise shows the server's msg. A saved
 * account picked in SelectUserDialog comes back through selectHandler and fills the username and
 * its stored password. Forget password opens SDKActivity with the typed account.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestUserClient;
import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.code.impl.MD5Encode;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.task.FetchSdkUrlParams;
import com.bellalio.game.sdk.view.task.LoginSucc;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.widget.SdkDialog;
import com.bellalio.game.sdk.widget.SelectUserDialog;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 类描述：登录对话框的内容，账号密码登录和手机验证码登录。
 */
public class LoginMainView extends LinearLayout implements View.OnClickListener {
	private Activity activity;
	private SdkDialog sdkDialog;
	/**
	 * One decoder is shared by every response handler in this view.
	 */
	private JsonObjectCoder jsonObjectCoder = new JsonObjectCoder();

	/** 当前显示的子视图 */
	public View postionView;
	public View contentLoginPhoneView;
	private View contentLoginUserView;

	private EditText edtUsername, edtPassword, edtPhone, edtPhoneVerify;
	private View txtSelectName, txtForgetPass, btnUserSubmit, txtUserOther;
	private View txtGetCode, btnPhoneSubmit, txtPhoneOther;

	public LoginMainView(Activity activity, SdkDialog sdkDialog) {
		super(activity);
		this.activity = activity;
		this.sdkDialog = sdkDialog;
		// Inflates into this view as the root, so find looks up children of this layout.
		View.inflate(activity, UtilResources.getLayoutId(activity, "ll_login_main"), this);
		contentLoginUserView = find("ll_content_user_login");
		contentLoginPhoneView = find("ll_content_phone_login");
		edtUsername = (EditText) find("ll_edt_login_user_username");
		edtPassword = (EditText) find("ll_edt_login_user_password");
		edtPhone = (EditText) find("ll_edt_login_phone");
		edtPhoneVerify = (EditText) find("ll_edt_login_phone_verify");
		txtSelectName = find("ll_select_name");
		txtForgetPass = find("ll_forget_pass");
		btnUserSubmit = find("ll_btn_login_user_submit");
		txtUserOther = find("ll_img_login_user_other");
		txtGetCode = find("ll_txt_phone_resend");
		btnPhoneSubmit = find("ll_btn_login_phone_submit");
		txtPhoneOther = find("ll_img_login_phone_other");
		// Each control listed must exist in the layout; a missing id gives null, and the loop then
		// throws.
		View[] clickViews = { txtSelectName, txtForgetPass, btnUserSubmit, txtUserOther,
				txtGetCode, btnPhoneSubmit, txtPhoneOther };
		for (View v : clickViews) {
			v.setOnClickListener(this);
		}
		// Starts on the account and password panel.
		showContent(contentLoginUserView);
	}

	private View find(String name) {
		return findViewById(UtilResources.getId(activity, name));
	}

	private void showContent(View content) {
		// Exactly one panel is visible when either panel is passed; postionView records whichever
		// view was passed.
		contentLoginUserView.setVisibility(content == contentLoginUserView ? View.VISIBLE : View.GONE);
		contentLoginPhoneView.setVisibility(content == contentLoginPhoneView ? View.VISIBLE : View.GONE);
		postionView = content;
	}

	/** 填入账号和它保存的密码 */
	private void fillAccount(String account) {
		edtUsername.setText(account);
		// null when nothing is stored, so the password field is cleared.
		String password = UtilSharedPreferences.getInstance(activity).getAccountPassword(account);
		edtPassword.setText(password == null ? "" : password);
	}

	/** 填入短信里的验证码 */
	public void setPhoneCode(String code) {
		edtPhoneVerify.setText(code);
	}

	/**
	 * Clicks are matched by view identity; any other view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnUserSubmit) {
			userLogin();
		} else if (v == txtSelectName) {
			new SelectUserDialog(activity, selectHandler).show();
		} else if (v == txtForgetPass) {
			Intent intent = new Intent(activity, SDKActivity.class);
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_FORGET_PASS);
			// The trimmed username is passed on even when empty.
			intent.putExtra(SdkPosition.KEY_POSITION_STRING, edtUsername.getText().toString().trim());
			activity.startActivity(intent);
		} else if (v == txtUserOther) {
			showContent(contentLoginPhoneView);
		} else if (v == txtPhoneOther) {
			showContent(contentLoginUserView);
		} else if (v == txtGetCode) {
			getPhoneCode();
		} else if (v == btnPhoneSubmit) {
			phoneLogin();
		}
	}

	/**
	 * Overriding dispatchMessage runs this for every message, whatever its what, and expects an
	 * "account" string in the data bundle.
	 */
	private final Handler selectHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			fillAccount(msg.getData().getString("account"));
		}
	};

	private RequestParams appParams() {
		return new FetchSdkUrlParams(activity).fetchParams(new HashMap<String, String>());
	}

	private void userLogin() {
		String account = edtUsername.getText().toString().trim();
		// The password is not trimmed, and only emptiness is checked here, not the formatPass
		// rules.
		String password = edtPassword.getText().toString();
		if (TextUtils.isEmpty(account)) {
			Utils.getInstance().toast(activity, "请输入账号");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Utils.getInstance().toast(activity, "请输入密码");
			return;
		}
		// Field checks run before the network check, so an empty field shows its own toast even
		// when offline.
		if (!Utils.getInstance().checkNet(activity)) {
			return;
		}
		RequestParams params = appParams();
		params.put("account", account);
		// The server gets the MD5Encode result, not the typed password.
		params.put("password", new MD5Encode().authEncode(password, null));
		Utils.getInstance().showProgress(activity, "正在登录...");
		// The typed password goes to the handler so it can be saved after a successful login.
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_LOGIN, params, loginHandler(password));
	}

	private void getPhoneCode() {
		String phone = edtPhone.getText().toString().trim();
		// The network is checked first; when it fails, short-circuiting skips the phone format
		// toast.
		if (!Utils.getInstance().checkNet(activity) || !Utils.getInstance().formatPhone(activity, phone)) {
			return;
		}
		RequestParams params = appParams();
		params.put("phone", phone);
		Utils.getInstance().showProgress(activity, "正在获取验证码...");
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_LOGIN_GET_PHONE, params,
				new SdkAsyncHttpResponseHandler(activity) {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						// A non-200 reply shows nothing; the base class has already closed the
						// progress dialog.
						if (statusCode == 200) {
							Map<String, Object> dataMap = (Map<String, Object>) jsonObjectCoder
									.decode(new String(response), null);
							// The server's msg is shown whether or not a code was sent; a reply
							// without msg throws.
							Utils.getInstance().toast(activity, dataMap.get("msg").toString());
						}
					}
				});
	}

	private void phoneLogin() {
		String phone = edtPhone.getText().toString().trim();
		String code = edtPhoneVerify.getText().toString().trim();
		if (!Utils.getInstance().checkNet(activity) || !Utils.getInstance().formatPhone(activity, phone)
				|| !Utils.getInstance().formatPhoneCode(activity, code)) {
			return;
		}
		RequestParams params = appParams();
		params.put("phone", phone);
		params.put("code", code);
		Utils.getInstance().showProgress(activity, "正在登录...");
		// With a null password, a phone login keeps whatever password is stored for the account.
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_LOGIN_AUTH_PHONE, params, loginHandler(null));
	}

	/** 登录应答：status 1 交给 LoginSucc，否则提示服务器的 msg；password 为账号登录时输入的密码 */
	private SdkAsyncHttpResponseHandler loginHandler(final String password) {
		return new SdkAsyncHttpResponseHandler(activity) {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (statusCode == 200) {
					Map<String, Object> dataMap = (Map<String, Object>) jsonObjectCoder
							.decode(new String(response), null);
					// status is compared as text, so a numeric 1 and "1" both match; a reply
					// without status throws.
					if ("1".equals(dataMap.get("status").toString())) {
						if (password != null) {
							// Added to the reply map so LoginSucc saves it with the account.
							dataMap.put("password", password);
						}
						LoginSucc.getInstance().succ(activity, sdkDialog, "登录成功", dataMap);
					} else {
						Utils.getInstance().toast(activity, dataMap.get("msg").toString());
					}
				}
			}
		};
	}
}
