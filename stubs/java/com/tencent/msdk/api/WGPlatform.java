/*
 * Stand-in for Tencent MSDK's com.tencent.msdk.api.WGPlatform (QQ / WeChat sign-in). It reaches no
 * server: a caller (a test) registers an account per platform with registerAccount; WGLogin
 * answers through the observer on the main thread with that account, or with a failed result.
 */
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.msdk.consts.EPlatform;

import java.util.HashMap;
import java.util.Map;

public class WGPlatform {
	private static final Map<EPlatform, LoginRet> accounts = new HashMap<EPlatform, LoginRet>();
	private static MsdkBaseInfo baseInfo;
	private static WGPlatformObserver observer;
	private static LoginRet current;

	/** Test hook: the account WGLogin(platform) signs in with. */
	public static synchronized void registerAccount(EPlatform platform, String openId,
			String accessToken, String payToken, String pf, String pfKey) {
		LoginRet ret = new LoginRet();
		ret.flag = 0;
		ret.desc = "登录成功";
		ret.platform = platform.val();
		ret.open_id = openId;
		ret.token.add(new TokenRet(LoginRet.TOKEN_ACCESS, accessToken));
		ret.token.add(new TokenRet(LoginRet.TOKEN_PAY, payToken));
		ret.pf = pf;
		ret.pf_key = pfKey;
		accounts.put(platform, ret);
	}

	/** Test hook: forgets the accounts, the login record, the settings and the observer. */
	public static synchronized void reset() {
		accounts.clear();
		current = null;
		baseInfo = null;
		observer = null;
	}

	public static synchronized void Initialized(Activity activity, MsdkBaseInfo info) {
		baseInfo = info;
	}

	public static void WGSetPermission(int permission) {
		System.out.println("msdk: WGSetPermission(" + permission + ")");
	}

	/** True when the intent came from a platform (carries the extra "platform"). */
	public static boolean handleCallback(Intent intent) {
		System.out.println("msdk: handleCallback(" + (intent == null ? null : intent.getAction()) + ")");
		return intent != null && intent.hasExtra("platform");
	}

	public static synchronized void WGSetObserver(WGPlatformObserver platformObserver) {
		observer = platformObserver;
	}

	public static synchronized void WGLogin(EPlatform platform) {
		final LoginRet ret = new LoginRet();
		LoginRet account = accounts.get(platform);
		if (baseInfo == null) {
			ret.desc = "MSDK未初始化";
		} else if (account == null) {
			ret.desc = "没有可用的账号";
		} else {
			copy(account, ret);
		}
		ret.platform = platform.val();
		// Like the SDK, the answer comes later, on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WGPlatformObserver notified;
				synchronized (WGPlatform.class) {
					if (ret.flag == 0) {
						current = ret;
					}
					notified = observer;
				}
				if (notified != null) {
					LoginRet answer = new LoginRet();
					copy(ret, answer);
					notified.OnLoginNotify(answer);
				}
			}
		});
	}

	/** Fills ret with the current login; flag -1 and platform None when nobody is logged in. */
	public static synchronized void WGGetLoginRecord(LoginRet ret) {
		if (current != null) {
			copy(current, ret);
		} else {
			ret.flag = -1;
			ret.desc = "没有登录记录";
			ret.platform = EPlatform.ePlatform_None.val();
		}
	}

	public static synchronized void WGLogout() {
		current = null;
	}

	public static void onPause() {
		System.out.println("msdk: onPause()");
	}

	public static void onResume() {
		System.out.println("msdk: onResume()");
	}

	public static void onRestart() {
		System.out.println("msdk: onRestart()");
	}

	public static void onStop() {
		System.out.println("msdk: onStop()");
	}

	/** The game is closing: the observer (which holds its activity) is let go. */
	public static synchronized void onDestory(Activity activity) {
		observer = null;
	}

	private static void copy(LoginRet from, LoginRet to) {
		to.flag = from.flag;
		to.desc = from.desc;
		to.platform = from.platform;
		to.open_id = from.open_id;
		to.pf = from.pf;
		to.pf_key = from.pf_key;
		to.token.clear();
		for (TokenRet tr : from.token) {
			to.token.add(new TokenRet(tr.type, tr.value));
		}
	}
}
