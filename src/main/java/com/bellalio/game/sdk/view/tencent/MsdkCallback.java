/*
 * Receives MSDK login notifications. On success it passes control to TencentLoginMainView to
 * finish the SDK login; on failure it closes the progress dialog, shows a toast and reports
 * LOGIN_ERROR with MSDK's description.
 */
package com.bellalio.game.sdk.view.tencent;

import android.app.Activity;

import com.bellalio.game.sdk.SDKStatusCode;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.Utils;
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatformObserver;

/**
 * MSDK 的回调：登录成功后由 TencentLoginMainView 继续登录 SDK，失败时提示用户并向游戏回报 211。
 */
public class MsdkCallback implements WGPlatformObserver {
	private Activity activity;
	private TencentLoginMainView tencentLoginMainView;

	public MsdkCallback(Activity activity, TencentLoginMainView tencentLoginMainView) {
		this.activity = activity;
		this.tencentLoginMainView = tencentLoginMainView;
	}

	@Override
	public void OnLoginNotify(LoginRet ret) {
		// Flag 0 means success; the progress dialog is left open for the continuing login.
		if (ret.flag == 0) {
			tencentLoginMainView.letTencenLoginSucc();
			return;
		}
		Utils.getInstance().dissmissProgress();
		Utils.getInstance().toast(activity, "登录失败，请重试");
		// The listener is read when the notification arrives and may be null.
		SDKCallBackListener listener = SdkManager.getCallbackListener();
		if (listener != null) {
			listener.callBack(SDKStatusCode.LOGIN_ERROR, "腾讯登录失败：" + ret.desc);
		}
	}
}
