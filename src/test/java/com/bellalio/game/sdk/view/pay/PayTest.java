/*
 * Drives the pay flow end to end under Robolectric and checks toasts, server coins and orders,
 * captured engine output and the codes reported to the SDK listener. Each test logs a player in on
 * SdkServer, then makes the engine's pay call. start then wraps SDKActivity.sdkCallBackListener so
 * every report is both recorded and forwarded to the game. It also builds the SDKActivity that the
 * call started, and pay and dialog find the screen to click by view id. The order login, then pay
 * or start, then clicks matters: the pay view fills its account field from the server only after
 * it opens.
 */
package com.bellalio.game.sdk.view.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

import com.alipay.sdk.app.PayTask;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;
import com.bellalio.game.sdk.view.tencent.TencentLoginMainView;
import com.cd.ll.game.common.code.impl.MD5Encode;
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.cd.ll.game.sdk.SDKCallbackListenerNullException;
import com.tencent.tmgp.zlcq.ll.AppTesting;
import com.tencent.unipay.UnipayAPI;

/** Pay, from the engine's call to msanguo.pay through the pay screens and the server. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * Each report is stored as "code message" and compared whole through toString, e.g. "[223
	 * <order number>]" for a successful pay.
	 */
	private final List<String> reports = new ArrayList<String>();
	/**
	 * game is the launched game activity; sdk is the SDKActivity most recently built by open,
	 * replaced on every pay.
	 */
	private Activity game, sdk;
	/**
	 * Set by login to the id SdkServer gave the account, so tests can read its coins back.
	 */
	private String userid;

	@Before
	public void setUp() throws Exception {
		// Both calls run before launch, so the launch and its init marker land in the output that
		// waitFor searches.
		AppTesting.fresh();
		AppTesting.captureOutput();
		// The flag is static and persists between tests; firstPayWithoutBoundPhoneAsksToBindIt
		// sets it true, so it is reset here.
		MemberCenterFm.isPhoneBound = false;
		game = AppTesting.launch().get();
		// Pay calls are sent only after the init marker appears.
		waitFor("=INIT_");
	}

	/**
	 * One helper covers both kinds of signal: engine callbacks that only appear in the output, and
	 * messages such as a wrong pay password that only appear as a toast.
	 */
	private void waitFor(final String text) throws Exception {
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTesting.output().contains(text) || text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** An account with the coins and pay password 123456, logged in as the app stores a login. */
	private void login(String phone, int coins) {
		// The phone may be "", which the bind-phone test uses to mean no phone is bound.
		userid = SdkServer.addAccount("player01", "x", phone);
		SdkServer.setCoins(userid, coins);
		// The password is stored in its MD5Encode.authEncode form, so typing "123456" in the pay
		// password dialog matches it.
		SdkServer.setPayPassword(userid, new MD5Encode().authEncode("123456", null));
		// Without this saved login the engine call fails at once with the not-logged-in toast, as
		// noLoginOrNoNetworkReportsAnErrorAndANullListenerThrows shows.
		UtilSharedPreferences.getInstance(game).saveUserLogin(userid, "player01", "sid1");
	}

	private void engine(int money) throws Exception {
		// The amount is in yuan; the pay view shows 6 as 600示例币 and a balance of 1000 as 10.0元,
		// i.e. 100 coins per yuan.
		AppTesting.engineCall(game, "pay", "s1", "r1", "赵云", "元宝", "ext1", money);
	}

	/** The engine's pay call; records what reaches msanguo's listener. */
	private void start(int money) throws Exception {
		engine(money);
		// The listener is read after engine(money) returns, so the wrapper forwards to whatever
		// listener that call left in place.
		final SDKCallBackListener toGame = SDKActivity.sdkCallBackListener;
		SDKActivity.sdkCallBackListener = new SDKCallBackListener() {
			public void callBack(int code, String msg) {
				reports.add(code + " " + msg);
				toGame.callBack(code, msg);
			}
		};
		// The engine call only starts an intent; the SDK screen exists once open builds it.
		open(game);
	}

	private void open(Activity from) {
		// getNextStartedActivity removes the intent it returns, so each open must follow exactly
		// one started activity.
		sdk = Robolectric.buildActivity(SDKActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** The amount entry for 0, else the pay view once /sdk/check/user has answered. */
	private Dialog pay(int money) throws Exception {
		start(money);
		// An amount of 0 lets the player choose it, so the amount-entry dialog appears instead of
		// the pay view.
		if (money == 0) {
			return dialog("ll_user_enter_value");
		}
		final Dialog main = dialog("ll_pay_trade_name_value");
		// The current-account field fills only after the server answers; clicking earlier would
		// act on a half-filled view.
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(main, "ll_pay_current_account_value").length() > 0;
			}
		});
		return main;
	}

	/** The newest showing dialog holding that view, once there is one. */
	private Dialog dialog(final String id) throws Exception {
		// A one-element array lets the anonymous Callable store the dialog it found.
		final Dialog[] found = new Dialog[1];
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					// The loop keeps the last showing match in getShownDialogs order, so closed
					// dialogs from earlier pays in the same test are skipped.
					found[0] = d.isShowing() && v(d, id) != null ? d : found[0];
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private View v(Dialog dialog, String name) {
		// Ids are looked up by name at run time; an unknown name gives no view, and click or text
		// then throws a NullPointerException.
		return dialog.findViewById(game.getResources().getIdentifier(name, "id", game.getPackageName()));
	}

	private void click(Dialog dialog, String name) {
		v(dialog, name).performClick();
	}

	private String text(Dialog dialog, String name) {
		return ((TextView) v(dialog, name)).getText().toString();
	}

	private void enter(Dialog dialog, String field, String value, String button) {
		((EditText) v(dialog, field)).setText(value);
		click(dialog, button);
	}

	private String lastOrder() {
		// This is the newest order, the one the latest pay created; it throws if there are no
		// orders.
		return SdkServer.orders().get(SdkServer.orders().size() - 1).orderNum;
	}

	@Test
	public void balancePayFromTheEngineReachesTheGame() throws Exception {
		login("13800138000", 1000);
		SdkManager.defaultSDK().showFloatingButton(game);
		// Reads the private floating-view flag, because opening the pay view is expected to hide
		// the floating button.
		assertTrue((Boolean) ReflectionHelpers.getField(SdkManager.defaultSDK(), "isShowingFloatingView"));
		Dialog main = pay(6);
		assertFalse((Boolean) ReflectionHelpers.getField(SdkManager.defaultSDK(), "isShowingFloatingView"));
		// Worked example: money 6 shows 600示例币, and the 1000 coins from login show as 10.0元.
		assertEquals("player01 600示例币 1000示例币(10.0元)", text(main, "ll_pay_current_account_value") + " "
				+ text(main, "ll_pay_trade_price_value") + " " + text(main, "ll_pay_account_balance_value"));
		click(main, "lay_coin_pay");
		enter(dialog("ll_pay_password"), "ll_pay_password", "123456", "ll_recharge_and_pay");
		waitFor("engine: nativePaySuccCallback()");
		// 1000 coins minus the 600 for 6 yuan leaves 400.
		assertEquals(400, SdkServer.user(userid).coins);
		// Success is reported once, as code 223 with the order number as its message.
		assertEquals("[223 " + lastOrder() + "]", reports.toString());
		assertFalse(main.isShowing());
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void noLoginOrNoNetworkReportsAnErrorAndANullListenerThrows() throws Exception {
		// No account is logged in yet, so the call fails with a toast and a fail callback and
		// starts no SDK screen.
		engine(6);
		assertEquals("您还没有登录...", ShadowToast.getTextOfLatestToast());
		assertTrue(AppTesting.output().contains("engine: nativePayFailCallback()"));
		login("13800138000", 1000);
		// With no active network the next call fails with the network toast instead.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		engine(6);
		assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
		// Two fail callbacks in the output give three pieces when it is split on that name.
		assertEquals(3, AppTesting.output().split("nativePayFailCallback").length);
		try {
			// A null listener throws SDKCallbackListenerNullException instead of reporting
			// anything.
			SdkManager.defaultSDK().pay(game, 6, "元宝", "s1", "r1", "赵云", "ext1", null);
			fail();
		} catch (SDKCallbackListenerNullException expected) {
		}
	}

	@Test
	public void amountEntryChecksTheAmountAndOpensThePayViewWithIt() throws Exception {
		login("13800138000", 1000);
		Dialog entry = pay(0);
		// Each row is an amount and its toast: empty, zero, and 10000, which is above the limit.
		String[][] refused = { { "", "充值金额不能为空" }, { "0", "充值金额最低不能小于0.01元" }, { "10000", "最大充值金额不能超过一万元" } };
		for (String[] r : refused) {
			enter(entry, "ll_user_enter_value", r[0], "ll_confirm_button");
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		enter(entry, "ll_user_enter_value", "12.345", "ll_confirm_button");
		// Confirming finishes the entry screen and starts a new SDKActivity; open builds it from
		// the first one's started intent.
		Activity first = sdk;
		open(first);
		waitFor("money=12.34"); // the pay view asks /sdk/check/user for the amount cut to two decimals
		assertTrue(!entry.isShowing() && first.isFinishing());

		// Both the cancel button and the exit control close the entry and report 221.
		for (String control : new String[] { "ll_cancel_button", "ll_recharge_user_enger_exit" }) {
			entry = pay(0);
			v(entry, control).performClick();
			assertFalse(entry.isShowing());
			assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("[221 支付已取消, 221 支付已取消]", reports.toString());
	}

	@Test
	public void payViewRefusalCancelAndBalancePayChecks() throws Exception {
		// The saved login names an account SdkServer does not have, so the user check fails with
		// 222 and the SDK screen finishes.
		UtilSharedPreferences.getInstance(game).saveUserLogin("999", "gone", "sid0");
		start(6);
		waitFor("engine: nativePayFailCallback()");
		assertEquals("[222 用户不存在]", reports.toString());
		assertTrue(sdk.isFinishing());

		login("13800138000", 1000);
		Dialog main = pay(6);
		click(main, "lay_coin_pay");
		Dialog balance = dialog("ll_pay_password");
		// These entries are refused before any request is made, which the next assertion on the
		// output confirms.
		String[][] refused = { { "", "请输入支付密码" }, { "123 456", "密码不能有空格" }, { "12345", "密码要求6-12位之间" } };
		for (String[] r : refused) {
			enter(balance, "ll_pay_password", r[0], "ll_recharge_and_pay");
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(AppTesting.output().contains("/sdk/game/coin"));
		// A wrong password does reach the server; both dialogs stay open so the player can try
		// again.
		enter(balance, "ll_pay_password", "654321", "ll_recharge_and_pay");
		waitFor("支付密码错误");
		assertTrue(balance.isShowing() && main.isShowing());
		click(balance, "ll_cancel_button");
		click(main, "ll_cancel_button");
		// Only the pay view's cancel reports 221; the password dialog's cancel adds no report, and
		// no coins were taken.
		assertEquals("[222 用户不存在, 221 支付已取消]", reports.toString());
		assertEquals(1000, SdkServer.user(userid).coins);

		// 100 coins is less than the 600 a 6-yuan pay needs, so balance pay is refused with a
		// toast.
		SdkServer.setCoins(userid, 100);
		click(pay(6), "lay_coin_pay");
		assertEquals("账户余额不足，请选择其他方式充值", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alipayReportsSuccessOnlyWhenPaid() throws Exception {
		login("13800138000", 0);
		Dialog main = pay(6);
		// The condition is built before the click, from the alipayHandler of the PayGameMainView
		// that serves as lay_alipay's click listener.
		Callable<Boolean> unpaid = AppTesting.answered(
				((PayGameMainView) shadowOf(v(main, "lay_alipay")).getOnClickListener()).alipayHandler, 1);
		click(main, "lay_alipay");
		AppTesting.waitUntil(unpaid);
		// Without a paid result nothing is reported and the pay view stays open.
		assertTrue(reports.isEmpty() && main.isShowing());
		PayTask.setPaid(true);
		click(main, "lay_alipay");
		waitFor("engine: nativePaySuccCallback()");
		// Each click created an order, so there are two, and only the second, paid one is
		// reported.
		assertEquals(2, SdkServer.orders().size());
		assertEquals("[223 " + lastOrder() + "]", reports.toString());
		assertFalse(main.isShowing());
	}

	@Test
	public void webPaysShowThePayPageOfTheOrderAndItsBackControlCancels() throws Exception {
		login("13800138000", 0);
		// Each row gives a control id and a text that the loaded URL or page must contain.
		String[][] ways = { { "lay_ten_pay", "财付通支付" }, { "lay_game_card_pay", "gamecard" } };
		for (String[] way : ways) {
			Dialog main = pay(6);
			v(main, way[0]).performClick();
			Dialog web = dialog("ll_webview");
			String url = shadowOf((WebView) v(web, "ll_webview")).getLastLoadedUrl();
			// Fetches the URL the WebView loaded and reads its whole body (the \A delimiter), so
			// the page can be checked for the newest order.
			String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
			assertTrue(page.contains("订单号: " + lastOrder()) && (url + page).contains(way[1]));
			click(web, "ll_recharge_back");
			// Running the main looper's posted work lets both dialogs close before their state is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(web.isShowing() || main.isShowing());
		}
		assertEquals("[221 支付已取消, 221 支付已取消]", reports.toString());
	}

	@Test
	public void firstPayWithoutBoundPhoneAsksToBindIt() throws Exception {
		login("", 1000);
		Dialog main = pay(6);
		Dialog notify = dialog("ll_band_fl_group_01");
		// Before the phone is bound this control refuses with a toast.
		click(notify, "ll_band_fl_group_03");
		assertEquals("手机号码未绑定，请先绑定手机", ShadowToast.getTextOfLatestToast());
		click(notify, "ll_band_fl_group_01");
		// The bind control starts an SDKActivity at position 6, which AccountSecurityTest opens as
		// the bind-phone screen.
		assertEquals(6, shadowOf(sdk).getNextStartedActivity().getIntExtra("KEY_POSITION", 0));
		// Setting the static flag stands in for a finished binding, so the same control then
		// closes only the notice.
		MemberCenterFm.isPhoneBound = true;
		click(notify, "ll_band_fl_group_03");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!notify.isShowing() && main.isShowing());

		pay(6);
		// group_02 leaves the notice and finishes the SDK screen.
		click(dialog("ll_band_fl_group_01"), "ll_band_fl_group_02");
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void tencentPayReportsWhatUnipayAnswers() throws Exception {
		login("", 0);
		// Status 2, which TencentLoginTest's init produces, makes the engine's pay call go through
		// UnipayAPI without the SDK pay screens; the four TencentLoginMainView tokens below are
		// set for that path.
		SdkManager.lockCannelStatus = 2;
		// the tokens a Tencent login leaves
		TencentLoginMainView.openId = TencentLoginMainView.payToken = TencentLoginMainView.pf = TencentLoginMainView.pfKey = "t1";
		UnipayAPI.setPaid(true);
		engine(6);
		waitFor("engine: nativePaySuccCallback()");
		// A paid result also leaves a balance query to the server in the output.
		assertTrue(AppTesting.output().contains("server: /tencen_msdk/mpay/get_balance_m"));
		UnipayAPI.setPaid(false);
		engine(6);
		waitFor("支付已取消");
		// With pf cleared the same call ends in a fail callback instead.
		TencentLoginMainView.pf = null;
		engine(6);
		waitFor("engine: nativePayFailCallback()");
	}
}
