/*
 * Drives the member centre of SDKActivity under Robolectric against SdkServer. Each test clears
 * static state, creates an account on the server and saves it as the logged-in user, then opens
 * SDKActivity at KEY_POSITION 2. It then pumps the main looper until the user name field is
 * filled, which means the account answer has been rendered. Helpers find views by resource name,
 * read the positions of the intent a row click starts, and walk from the recharge amount entry
 * into the coin pay dialog. The tests cover account fields, row targets by phone and pay-password
 * state, amount checks, and the Alipay, Tenpay and phone-card paths.
 */
package com.bellalio.game.sdk.view.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

import com.alipay.sdk.app.PayTask;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;
import com.bellalio.game.sdk.view.pay.PayCoinMainView;
import com.tencent.tmgp.zlcq.ll.AppTesting;

/** The member centre (SDKActivity position 2) and its coin recharge. */
@RunWith(RobolectricTestRunner.class)
public class MemberCenterTest {

	/**
	 * A non-empty pay password makes the centre show it as set; the second test passes "" to get
	 * the unset label instead.
	 */
	private static final String PAY_PASS = "123456789012345678901234567890123456789012345678";
	/**
	 * Set by logIn, so tests can change the server record for that account afterwards.
	 */
	private String userid;

	@Before
	public void setUp() throws Exception {
		AppTesting.fresh();
		// A static flag on MemberCenterFm, so it keeps its value from an earlier test unless it is
		// cleared here.
		MemberCenterFm.isQueationSet = false;
	}

	/**
	 * An empty phone or pay password gives the unbound and unset states. The saved login is what
	 * the centre reads as the current user.
	 */
	private void logIn(String phone, String payPassword) {
		userid = SdkServer.addAccount("player01", "pw", phone);
		// 1234 coins is shown as 12.34 yuan, at the rate of 100 coins per yuan that the pay dialog
		// prints.
		SdkServer.setCoins(userid, 1234);
		SdkServer.setPayPassword(userid, payPassword);
		UtilSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserLogin(userid, "player01", "sid1");
	}

	private static View find(Activity a, View root, String name) {
		return root.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	private static String text(Activity a, View root, String name) {
		return ((TextView) find(a, root, name)).getText().toString();
	}

	private static Activity open(Intent intent) throws Exception {
		// setup() runs create, start and resume. The wait ends once the user name is non-empty,
		// and AppTesting.waitUntil throws after about ten seconds.
		final Activity centre = Robolectric.buildActivity(SDKActivity.class, intent).setup().get();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(centre, centre.getWindow().getDecorView(), "ll_user_name_text").length() > 0;
			}
		});
		return centre;
	}

	private static Activity openCentre() throws Exception {
		// Position 2 is the member centre, the same screen the floating menu's user entry reaches.
		return open(new Intent(RuntimeEnvironment.getApplication(), SDKActivity.class).putExtra("KEY_POSITION", 2));
	}

	/** Clicks a row and returns the position and next position of the screen it opened. */
	private static String row(Activity a, String name) {
		// The intent is read from the centre's shadow, so only screens started by this click are
		// seen; a click that starts nothing leaves next null.
		find(a, a.getWindow().getDecorView(), name).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		return next.getIntExtra("KEY_POSITION", 0) + "/" + next.getIntExtra("KEY_POSITION_NEXT", 0);
	}

	@Test
	public void floatingMenuOpensTheMemberCentreWithTheAccountFromTheServer() throws Exception {
		// The channel is registered before launch so that the SDK's start-up can read it from the
		// server.
		SdkServer.setChannel("CHANNEL_PLACEHOLDER", "1", "");
		logIn("13800138000", PAY_PASS);
		// The server record's last login text is expected back in the centre unchanged.
		SdkServer.user(userid).lastLogin = "2026-01-02 03:04:05";
		ActivityController<? extends Activity> game = AppTesting.launch();
		// Launch returns before the server answers, so this pumps the looper until the SDK has set
		// lockCannelStatus to 1.
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return SdkManager.lockCannelStatus == 1;
			}
		});
		// The game is paused and resumed, and the looper idled, before the test asserts that the
		// floating view is attached.
		game.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		Activity g = game.get();
		// floatingView is a private field of the SDK singleton, so it is read by reflection.
		View floating = (View) ReflectionHelpers.getField(SdkManager.defaultSDK(), "floatingView");
		assertTrue(floating.isAttachedToWindow());
		find(g, floating, "ll_img_floating").performClick();
		find(g, floating, "ll_floating_inter_user").performClick();
		// The user entry starts SDKActivity; that intent is built into a new activity with the
		// same wait for the account answer.
		Activity centre = open(shadowOf(g).getNextStartedActivity());
		View v = centre.getWindow().getDecorView();
		assertEquals("player01", text(centre, v, "ll_user_name_text"));
		assertEquals("2026-01-02 03:04:05", text(centre, v, "ll_last_sign_time"));
		assertEquals("1234", text(centre, v, "ll_account_balance_text"));
		// 1234 coins / 100 = 12.34 yuan.
		assertEquals("(12.34元)", text(centre, v, "ll_recharge_money_suffix"));
		assertEquals("已绑定", text(centre, v, "ll_phone_bound"));
		assertEquals("已设置", text(centre, v, "ll_pay_password_set"));
	}

	@Test
	public void rowsOpenTheirScreensByPhoneAndPayPasswordStateAndToGameCloses() throws Exception {
		logIn("", "");
		Activity centre = openCentre();
		View v = centre.getWindow().getDecorView();
		assertEquals("未绑定", text(centre, v, "ll_phone_bound"));
		assertEquals("未设置", text(centre, v, "ll_pay_password_set"));
		assertEquals("5/4", row(centre, "ll_ucenter_change_password"));
		assertEquals("6/0", row(centre, "ll_ucenter_binding_phone_number"));
		assertEquals("6/0", row(centre, "ll_ucenter_set_pay_password"));
		// The back-to-game button finishes the centre, so a new centre is opened for the second
		// half.
		find(centre, v, "ll_to_game_button").performClick();
		assertTrue(centre.isFinishing());

		// Changing the server record only takes effect on a new centre, which loads the account
		// again.
		SdkServer.user(userid).phone = "13900139000";
		centre = openCentre();
		assertEquals("11/4", row(centre, "ll_ucenter_change_password"));
		assertEquals("7/6", row(centre, "ll_ucenter_binding_phone_number"));
		assertEquals("7/13", row(centre, "ll_ucenter_set_pay_password"));
	}

	/** Types the amount into the recharge entry opened from the centre and confirms it. */
	private static Dialog recharge(Activity centre, String amount) {
		// The amount entry is the dialog shown by the recharge row. It is returned so callers can
		// check whether a refused amount kept it open.
		find(centre, centre.getWindow().getDecorView(), "ll_bellalio_recharge_item_port").performClick();
		Dialog enter = ShadowDialog.getLatestDialog();
		((EditText) find(centre, enter.getWindow().getDecorView(), "ll_user_enter_value")).setText(amount);
		find(centre, enter.getWindow().getDecorView(), "ll_confirm_button").performClick();
		return enter;
	}

	/** The coin pay dialog once /sdk/coin/check/user has filled it. */
	private static Dialog payDialog(final Activity centre) throws Exception {
		// The decor view is captured once, and the wait polls its account field until the server
		// answer fills it.
		final View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(centre, v, "ll_pay_current_account_value").length() > 0;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void rechargeChecksTheAmountThenPaysCoinsByAlipay() throws Exception {
		logIn("", "");
		Activity centre = openCentre();
		// Each pair is the typed amount and the toast expected for it. Each amount in the table is
		// refused before any pay dialog opens.
		String[][] refused = { { "", "充值金额不能为空" }, { "0", "充值金额不能小于0.01元" }, { "10000", "最大充值金额不能超过一万元" } };
		for (String[] r : refused) {
			Dialog enter = recharge(centre, r[0]);
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
			// The entry must still be the latest dialog and still showing, which proves that no
			// pay dialog replaced it.
			assertTrue(ShadowDialog.getLatestDialog() == enter && enter.isShowing());
			enter.dismiss();
		}
		// 12.345 passes every check, so the entry closes and the pay dialog follows.
		assertFalse(recharge(centre, "12.345").isShowing());
		final Dialog pay = payDialog(centre);
		View v = pay.getWindow().getDecorView();
		assertEquals("player01", text(centre, v, "ll_pay_current_account_value"));
		// 12.345 yuan at 100 coins per yuan is 1234.5 coins; the expected trade price reads 1234.
		assertEquals("1234榴莲币(1元=100榴莲币)", text(centre, v, "ll_pay_trade_price_value"));
		assertEquals("1234榴莲币(12.34元)", text(centre, v, "ll_pay_account_balance_value"));

		View alipay = find(centre, v, "lay_alipay");
		// The watch must be on PayCoinMainView's alipayHandler before the click, because the
		// worker may answer at once. The condition turns true once a message with what 1 has been
		// handled.
		Callable<Boolean> unpaid = AppTesting.answered(
				((PayCoinMainView) shadowOf(alipay).getOnClickListener()).alipayHandler, 1);
		alipay.performClick();
		AppTesting.waitUntil(unpaid);
		// An unpaid attempt still records a coin order on the server and leaves the pay dialog
		// open.
		assertEquals("coin", SdkServer.orders().get(0).type);
		assertTrue(pay.isShowing());
		// With the Alipay task now reporting payment, the second click closes the pay dialog.
		PayTask.setPaid(true);
		alipay.performClick();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !pay.isShowing();
			}
		});
	}

	@Test
	public void tenpayAndPhoneCardShowThePayPageWhoseBackClosesBoth() throws Exception {
		logIn("", "");
		Activity centre = openCentre();
		// A final alias, so that the anonymous Callable can use it.
		final Activity a = centre;
		for (String way : new String[] { "lay_ten_pay", "lay_phone_pay" }) {
			// Each way gets its own recharge and pay dialog, because the back button of the
			// previous round closed both.
			recharge(centre, "6");
			final Dialog pay = payDialog(centre);
			find(centre, pay.getWindow().getDecorView(), way).performClick();
			// The pay page is a further dialog, and the wait ends once the latest dialog holds the
			// web view.
			AppTesting.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return find(a, ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ll_webview") != null;
				}
			});
			View web = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			String url = shadowOf((WebView) find(centre, web, "ll_webview")).getLastLoadedUrl();
			if (way.equals("lay_ten_pay")) {
				// The order number comes from the first order on the server, so the Tenpay URL
				// must name that order.
				String order = SdkServer.orders().get(0).orderNum;
				assertTrue(url, url.contains("/sdk/coin/tenpay?") && url.contains("orderNum=" + order));
			} else {
				assertTrue(url, url.contains("/sdk/coin/yeepay?") && url.contains("cardType=phonecard"));
			}
			find(centre, web, "ll_recharge_back").performClick();
			// The dismissals run on the main looper, so it is idled before both dialogs are
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(pay.isShowing());
		}
	}
}
