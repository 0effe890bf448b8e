/*
 * Exercises login through the WGPlatform stub, starting from the engine's Login call. tap shows
 * the login dialog and clicks one button; loginWith also waits for a new nativeSetInfo line and
 * returns the open id stored for the server account. record reads back the platform of MSDK's
 * stored login record. setUp sets the channel on SdkServer before launch, and init then reports
 * status 2. Several logins run in one app, so each step depends on the record the previous one
 * left.
 */
package com.bellalio.game.sdk.view.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.tmgp.zlcq.ll.AppTesting;
import com.tencent.tmgp.zlcq.ll.wxapi.WXEntryActivity;

/** Tencent login (status 0/2) through MSDK, from the engine's call to msanguo.Login(). */
@RunWith(RobolectricTestRunner.class)
public class TencentLoginTest {

	/**
	 * Kept so the lifecycle test can drive pause, stop, restart, resume and destroy on the game
	 * activity.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		AppTesting.fresh();
		AppTesting.captureOutput();
		// Set before launch so init reads this channel and ends at lockCannelStatus 2.
		SdkServer.setChannel("CHANNEL_PLACEHOLDER", "0", "");
		controller = AppTesting.launch();
		game = controller.get();
		waitFor("=INIT_SUCC=");
		assertEquals(2, SdkManager.lockCannelStatus);
	}

	private static void waitFor(final String text) throws Exception {
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTesting.output().contains(text);
			}
		});
	}

	/**
	 * Counts the occurrences of the text; limit -1 keeps trailing empty pieces, so "aXbX" split on
	 * "X" gives 3 pieces and a count of 2.
	 */
	private static int count(String text) {
		// Pattern.quote is needed because the searched text contains "(".
		return AppTesting.output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/** The engine asks for a login, then the player taps a button of the Tencent dialog. */
	private Dialog tap(String button) throws Exception {
		AppTesting.engineCall(game, "Login");
		// Idling runs the posted work that shows the dialog; the later idle runs the work the
		// click posts.
		shadowOf(Looper.getMainLooper()).idle();
		// This assumes the newest dialog is the one the Login call opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(game.getResources().getIdentifier(button, "id", game.getPackageName())).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Taps and waits until the game has the sid; returns the open id the server was sent. */
	private String loginWith(String button) throws Exception {
		// The count is taken before the tap, because earlier logins in the same test leave
		// nativeSetInfo lines and a plain contains would succeed at once.
		final int before = count("engine: nativeSetInfo(");
		tap(button);
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count("engine: nativeSetInfo(") > before;
			}
		});
		// The userid saved in preferences names the server account; its sid must be what the game
		// received.
		SdkServer.Account user = SdkServer.user(UtilSharedPreferences.getInstance(game).getLoginUserid());
		assertTrue(AppTesting.output().contains("engine: nativeSetInfo(" + user.sid + ")"));
		return user.openid;
	}

	private static EPlatform record() {
		LoginRet ret = new LoginRet();
		WGPlatform.WGGetLoginRecord(ret);
		// Only a flag of 0 counts as a stored record; any other flag reads as ePlatform_None.
		return ret.flag == 0 ? EPlatform.getEnum(ret.platform) : EPlatform.ePlatform_None;
	}

	private static void installWeChat() {
		// Registering the com.tencent.mm package makes the Weixin button's installed-client check
		// pass; failuresReachThePlayerAndTheGame runs without it first.
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
	}

	@Test
	public void qqLoginFromTheEngineGivesTheGameTheSid() throws Exception {
		// registerAccount gives the stub an account with, in order, open id, access token, pay
		// token, pf and pf key.
		WGPlatform.registerAccount(EPlatform.ePlatform_QQ, "QQ_OPENID", "QQ_ACCESS", "QQ_PAY", "QQ_PF", "QQ_PFKEY");
		Dialog dialog = tap("qq_login");
		waitFor("engine: nativeSetInfo(");
		UtilSharedPreferences sp = UtilSharedPreferences.getInstance(game);
		SdkServer.Account user = SdkServer.user(sp.getLoginUserid());
		String out = AppTesting.output();
		assertTrue(out.contains("server: /sdk/msdk/login"));
		// Looks only at the first output line after the login request, which must carry the
		// configured channel.
		assertTrue(out.substring(out.indexOf("server: /sdk/msdk/login")).split("\n")[0].contains("channel=CHANNEL_PLACEHOLDER"));
		// 210 is the code written on a successful login; failuresReachThePlayerAndTheGame expects
		// 211 for a failed one.
		assertTrue(out.contains("\n210\n"));
		assertTrue(out.contains("engine: nativeSetInfo(" + user.sid + ")"));
		assertEquals("QQ_OPENID", user.openid);
		// The engine reads status 1 after this login; after a failed login it reads 0.
		assertEquals(1, AppTesting.engineCall(game, "getSdkLoginStatus"));
		assertFalse(dialog.isShowing());
		// The server just created the account: its password is kept with it.
		assertEquals("DEFAULT_PASSWORD_PLACEHOLDER", sp.getAccountPassword(user.account));
		// The MSDK tokens stay for Tencent pay.
		assertEquals("QQ_PAY", TencentLoginMainView.payToken);
	}

	@Test
	public void aRecordOfTheSamePlatformIsRefreshedAndAnotherIsLoggedOutFirst() throws Exception {
		installWeChat();
		WGPlatform.registerAccount(EPlatform.ePlatform_QQ, "QQ_1", "a", "p", "pf", "k");
		WGPlatform.registerAccount(EPlatform.ePlatform_Weixin, "WX_1", "a", "p", "pf", "k");
		// Trace: QQ_1 logs in and leaves a QQ record.
		assertEquals("QQ_1", loginWith("qq_login"));
		// With a QQ record the record is used at once; MSDK is not asked again.
		WGPlatform.registerAccount(EPlatform.ePlatform_QQ, "QQ_2", "a", "p", "pf", "k");
		// The record is reused, so QQ_2 is ignored and QQ_1 comes back.
		assertEquals("QQ_1", loginWith("qq_login"));
		// Another platform's record: logout, then login.
		assertEquals("WX_1", loginWith("wx_login"));
		assertEquals(EPlatform.ePlatform_Weixin, record());
		WGPlatform.registerAccount(EPlatform.ePlatform_Weixin, "WX_2", "a", "p", "pf", "k");
		// The same reuse holds for Weixin: WX_2 is ignored. The next QQ login drops the Weixin
		// record and picks up QQ_2.
		assertEquals("WX_1", loginWith("wx_login"));
		assertEquals("QQ_2", loginWith("qq_login"));
		assertEquals(EPlatform.ePlatform_QQ, record());
	}

	@Test
	public void failuresReachThePlayerAndTheGame() throws Exception {
		// WeChat not installed: the toast, and nothing else.
		WGPlatform.registerAccount(EPlatform.ePlatform_Weixin, "WX_1", "a", "p", "pf", "k");
		Dialog dialog = tap("wx_login");
		shadowOf(Looper.getMainLooper()).idle();
		// Without the package installed only the toast appears: no record, no server call, and the
		// dialog stays open.
		assertEquals("你好，请先安装最新微信客户端后再登录游戏！", ShadowToast.getTextOfLatestToast());
		assertEquals(EPlatform.ePlatform_None, record());
		assertFalse(AppTesting.output().contains("server: /sdk/msdk/login"));
		assertTrue(dialog.isShowing());
		// No QQ account on MSDK: a failed login reports 211.
		tap("qq_login");
		assertTrue(AppTesting.output().contains("\n211\n"));
		assertEquals(0, AppTesting.engineCall(game, "getSdkLoginStatus"));
		// A WeChat record and a failed QQ login: the record was logged out first.
		installWeChat();
		loginWith("wx_login");
		tap("qq_login");
		// The failed QQ login still logged out the Weixin record, so no record is left.
		assertEquals(EPlatform.ePlatform_None, record());
		// The server refuses (no open id): its message is shown, the game gets no sid.
		WGPlatform.registerAccount(EPlatform.ePlatform_QQ, "", "a", "p", "pf", "k");
		int sids = count("engine: nativeSetInfo(");
		tap("qq_login");
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "登录失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(sids, count("engine: nativeSetInfo("));
	}

	@Test
	public void lifecycleAndIntentsAreHandedToMsdk() throws Exception {
		WGPlatform.registerAccount(EPlatform.ePlatform_QQ, "QQ_1", "a", "p", "pf", "k");
		loginWith("qq_login");
		// Capturing again starts a fresh output, so the order check below sees only lifecycle and
		// intent calls.
		AppTesting.captureOutput();
		controller.pause().stop().restart().resume().newIntent(new Intent("MSDK_NEW_INTENT"));
		Robolectric.buildActivity(WXEntryActivity.class, new Intent("WX_ENTRY")).setup();
		String out = AppTesting.output();
		String[] calls = { "msdk: onPause()", "msdk: onStop()", "msdk: onRestart()", "msdk: onResume()",
				"msdk: handleCallback(MSDK_NEW_INTENT)", "msdk: handleCallback(WX_ENTRY)" };
		int at = 0;
		for (String call : calls) {
			// Each search starts where the previous call was found, so the calls must appear in
			// this order.
			at = out.indexOf(call, at);
			assertTrue(call, at >= 0);
		}
		assertEquals(EPlatform.ePlatform_QQ, record());
		// Destroying the game activity clears the login record.
		controller.pause().stop().destroy();
		assertEquals(EPlatform.ePlatform_None, record());
	}
}
