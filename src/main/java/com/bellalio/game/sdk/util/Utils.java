/*
 * Shared helpers for the SDK screens: toasts, one progress dialog, a network check, input
 * validation and login state. Each validation method runs its checks in order, shows a toast for
 * the first one that fails and returns false, and returns true only when every check passes, so
 * callers can simply return on false. The singleton holds the current progress dialog, so showing
 * a new one first closes the old one. Login state is read through UtilSharedPreferences.
 */
package com.bellalio.game.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.cd.ll.game.common.util.CommonUtils;

/**
 * SDK 公用方法：提示、进度框、网络检查、输入校验和登录状态。
 */
public class Utils {

	private static Utils instance;
	/**
	 * At most one dialog is tracked at a time, and it belongs to the context it was created with.
	 */
	private ProgressDialog progressDialog;

	public static synchronized Utils getInstance() {
		if (instance == null) {
			instance = new Utils();
		}
		return instance;
	}

	public void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** 显示进度框，先关闭之前的 */
	public void showProgress(Context context, String msg) {
		dissmissProgress();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public void dissmissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so a repeated call does nothing.
		progressDialog = null;
	}

	public boolean checkNet(Activity activity) {
		if (!CommonUtils.getInstance().hasConnectedNetwork(activity)) {
			toast(activity, "网络连接失败，请检查网络");
			return false;
		}
		return true;
	}

	public boolean formatUser(Activity activity, String account) {
		if (TextUtils.isEmpty(account)) {
			toast(activity, "请输入账号");
		} else if (account.contains(" ")) {
			toast(activity, "账号不能有空格");
		} else if (!account.matches("[A-Za-z0-9_]{4,20}")) {
			toast(activity, "账号要求4-20位字母、数字或下划线");
		} else {
			return true;
		}
		return false;
	}

	public boolean formatPass(Activity activity, String password) {
		if (TextUtils.isEmpty(password)) {
			toast(activity, "请输入密码");
		} else if (password.contains(" ")) {
			toast(activity, "密码不能有空格");
		} else if (password.length() < 6 || password.length() > 20) {
			toast(activity, "密码要求6-20位之间");
		} else {
			return true;
		}
		return false;
	}

	public boolean formatPassAgain(Activity activity, String password,
			String passwordAgain) {
		// Each password is checked on its own first, so a format toast takes precedence over the
		// mismatch toast.
		if (!formatPass(activity, password) || !formatPass(activity, passwordAgain)) {
			return false;
		}
		if (!password.equals(passwordAgain)) {
			toast(activity, "两次密码不一致，请重新输入");
			return false;
		}
		return true;
	}

	public boolean formatPhone(Activity activity, String phone) {
		if (TextUtils.isEmpty(phone)) {
			toast(activity, "请输入手机号码");
		} else if (!phone.matches("1\\d{10}")) {
			toast(activity, "请输入正确的11位手机号码");
		} else {
			return true;
		}
		return false;
	}

	public boolean formatPhoneCode(Activity activity, String code) {
		if (TextUtils.isEmpty(code)) {
			toast(activity, "请输入验证码");
		} else if (!code.matches("\\d{4,6}")) {
			toast(activity, "验证码格式不正确");
		} else {
			return true;
		}
		return false;
	}

	/** 值为 null 或空时为 true（未设置） */
	public boolean isEntity(String value) {
		return TextUtils.isEmpty(value);
	}

	public boolean isLogin(Activity activity) {
		return getLoginUserid(activity) != null;
	}

	/** 没有登录时为 null */
	public String getLoginUserid(Context context) {
		return UtilSharedPreferences.getInstance(context).getLoginUserid();
	}

	/** 1 竖屏，2 横屏 */
	public int getScreenOrientation(Activity activity) {
		// Returns the Configuration orientation constant without mapping it.
		return activity.getResources().getConfiguration().orientation;
	}
}
