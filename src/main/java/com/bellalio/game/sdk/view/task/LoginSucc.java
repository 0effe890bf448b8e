/*
 * Finishes any successful login. It saves the user id, account and sid, moves the account to the
 * front of the saved list, dismisses the login dialog, shows the message and reports to the game's
 * callback. It then finishes the activity if that activity is an SDKActivity. A single shared
 * instance serves every caller.
 */
package com.bellalio.game.sdk.view.task;

import android.app.Activity;

import com.bellalio.game.sdk.SDKStatusCode;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.widget.SdkDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录成功后的处理：保存登录和账号，关闭登录框，提示，向游戏回报 210（JSON 文本，含 sid），关闭 SDKActivity。
 */
public class LoginSucc {

	private static LoginSucc instance;

	public static synchronized LoginSucc getInstance() {
		if (instance == null) {
			instance = new LoginSucc();
		}
		return instance;
	}

	/**
	 * @param data 服务器应答：userid、account、sid，可选 password
	 */
	public void succ(Activity activity, SdkDialog dialog, String message,
			Map<String, Object> data) {
		// valueOf keeps missing fields as null rather than the text "null".
		String userid = valueOf(data.get("userid"));
		String account = valueOf(data.get("account"));
		String sid = valueOf(data.get("sid"));
		UtilSharedPreferences sp = UtilSharedPreferences.getInstance(activity);
		sp.saveUserLogin(userid, account, sid);
		// A missing password becomes null, which saveAccount treats as keeping the stored
		// password; the account still moves to the front.
		sp.saveAccount(account, valueOf(data.get("password")));
		// The dialog may be null or already hidden, as in flows without one.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		Utils.getInstance().toast(activity, message);
		// With no listener registered nothing is reported, but local state is still saved.
		if (SdkManager.callBackListener != null) {
			Map<String, String> result = new HashMap<String, String>();
			result.put("sid", sid);
			result.put("userid", userid);
			result.put("account", account);
			SdkManager.callBackListener.callBack(SDKStatusCode.LOGIN_SUCCESS,
					new JSONObject(result).toString());
		}
		// Only an SDKActivity is finished; any other activity stays open.
		if (activity instanceof SDKActivity) {
			activity.finish();
		}
	}

	private String valueOf(Object value) {
		return value == null ? null : value.toString();
	}
}
