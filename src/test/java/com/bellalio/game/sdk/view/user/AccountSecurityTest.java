/*
 * Covers the account-security screens. Each is an SDKActivity chosen by the KEY_POSITION extra;
 * KEY_POSITION_NEXT gives the screen that follows a passed check, and KEY_POSITION_STRING is the
 * title passed along. open starts a screen directly, next follows the intent a screen started, and
 * click waits for a request's progress dialog to close before reading any new toast. Setup adds
 * secuser with password oldpass1 to SdkServer, saves its login, and clears the static
 * MemberCenterFm flags that the screens read to decide what to show.
 */
package com.bellalio.game.sdk.view.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;
import com.cd.ll.game.common.code.impl.MD5Encode;
import com.cd.ll.game.common.util.UtilResources;
import com.tencent.tmgp.zlcq.ll.AppTesting;

/** Change login password, bind / change phone, set pay password, security question. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {

	/**
	 * The title passed along whenever a check leads on to the change-password screen, position 4.
	 */
	private static final String TITLE = "修改登录密码";
	private static final String PHONE = "13900000001";
	private static final String NEW_PHONE = "13900000002";
	/**
	 * Each id array lists the first entry, the repeat entry and the submit button, in the order
	 * submit uses them.
	 */
	private static final String[] CHANGE = { "ll_new_password", "ll_enter_password_again", "ll_real_change_bt" };
	private static final String[] PAY = { "ll_enter_password_et", "ll_enter_repeat_password_et", "ll_set_payment_ok" };
	private String userid;

	@Before
	public void setUp() throws Exception {
		AppTesting.fresh();
		// These flags are static and persist between tests, so each test starts with nothing set.
		MemberCenterFm.isPhoneBound = false;
		MemberCenterFm.isQueationSet = false;
		MemberCenterFm.isPayPassSet = false;
		// The password is stored encoded because tests compare acct().password with encode(...).
		userid = SdkServer.addAccount("secuser", encode("oldpass1"), "");
		UtilSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserLogin(userid, "secuser", "sid1");
	}

	private static SdkServer.Account acct() {
		return SdkServer.account("secuser");
	}

	private static String encode(String plain) {
		return new MD5Encode().authEncode(plain, null);
	}

	/**
	 * A null title is allowed; tests that don't check the title pass null.
	 */
	private static Activity open(int position, int next, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDKActivity.class);
		intent.putExtra("KEY_POSITION", position);
		intent.putExtra("KEY_POSITION_NEXT", next);
		intent.putExtra("KEY_POSITION_STRING", title);
		return Robolectric.buildActivity(SDKActivity.class, intent).setup().get();
	}

	/** Opens the screen the activity started, after checking its position and title. */
	private static Activity next(Activity a, int position, String title) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Checks the target position and title, and that the screen which started it has finished.
		assertEquals(position, intent.getIntExtra("KEY_POSITION", 0));
		assertEquals(title, intent.getStringExtra("KEY_POSITION_STRING"));
		assertTrue(a.isFinishing());
		return Robolectric.buildActivity(SDKActivity.class, intent).setup().get();
	}

	private static View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	private static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	private static void type(Activity a, String id, String text) {
		((TextView) view(a, id)).setText(text);
	}

	/** Clicks, waits for any answer and returns the new toast or null. */
	private static String click(Activity a, String id) throws Exception {
		// The count is compared rather than the latest text, because the previous toast stays the
		// latest when no new one is shown.
		int before = ShadowToast.shownToastCount();
		view(a, id).performClick();
		answered();
		return ShadowToast.shownToastCount() > before ? ShadowToast.getTextOfLatestToast() : null;
	}

	/** The progress shown before a request closes on its answer. */
	private static void answered() throws Exception {
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Reads the private progressDialog of the Utils singleton; it is null again once
				// the request is answered, and also when no request was made.
				return ReflectionHelpers.getField(Utils.getInstance(), "progressDialog") == null;
			}
		});
	}

	/**
	 * Requesting a code must show no toast; the code the server generated for that number is then
	 * typed in.
	 */
	private static void typeCode(Activity a, String phone) throws Exception {
		type(a, "ll_phone_number_et", phone);
		assertNull(click(a, "ll_get_code"));
		type(a, "ll_code_et", SdkServer.lastCode(phone));
	}

	/** Shown (+) or hidden (-): password, phone, question. */
	private static String methods(Activity a) {
		String shown = "";
		for (String id : new String[] { "ll_by_pass", "ll_by_phone", "ll_by_question" }) {
			// A method counts as shown only when VISIBLE; GONE and INVISIBLE both give "-".
			shown += view(a, id).getVisibility() == View.VISIBLE ? "+" : "-";
		}
		return shown;
	}

	private static void idle(long millis) {
		// Advancing the main looper's clock fires timed work such as the code countdown and the
		// delayed finish after binding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String submit(Activity a, String[] ids, String first, String again) throws Exception {
		type(a, ids[0], first);
		type(a, ids[1], again);
		return click(a, ids[2]);
	}

	/** Rows: entry, repeat (if not alike), message. */
	private static void refused(Activity a, String[] ids, String[][] rows) throws Exception {
		for (String[] row : rows) {
			// A two-element row uses its entry as the repeat as well, since row[length-2] is
			// row[0]; e.g. {"new pass1", "密码不能有空格"} submits "new pass1" twice. The message is
			// always the last element.
			assertEquals(row[0], row[row.length - 1], submit(a, ids, row[0], row[row.length - 2]));
		}
	}

	@Test
	public void changeLoginPasswordAfterCheckingTheOldOne() throws Exception {
		Activity choose = open(11, 4, TITLE);
		view(choose, "ll_by_pass").performClick();
		Activity check = next(choose, 5, TITLE);
		type(check, "ll_check_password", "oldpass1");
		// The right old password leads on to position 4 without a toast.
		assertNull(click(check, "ll_check_pass_bt"));
		Activity change = next(check, 4, TITLE);
		assertEquals("修改成功", submit(change, CHANGE, "newpass1", "newpass1"));
		assertTrue(change.isFinishing());
		// The server now stores the new password in its encoded form.
		assertEquals(encode("newpass1"), acct().password);
	}

	@Test
	public void authMethodsFollowWhatIsSetAndRefuseWrongChecks() throws Exception {
		MemberCenterFm.isPhoneBound = true;
		// With only the phone bound (next 8), only the phone method shows.
		Activity choose = open(11, 8, TITLE);
		assertEquals("-+-", methods(choose));

		MemberCenterFm.isQueationSet = true;
		// With the question also set (next 4), all three methods show, and choosing phone leads to
		// position 7.
		choose = open(11, 4, TITLE);
		assertEquals("+++", methods(choose));
		view(choose, "ll_by_phone").performClick();
		next(choose, 7, TITLE);

		Activity check = open(5, 4, TITLE);
		type(check, "ll_check_password", "wrongpass");
		assertEquals("密码错误", click(check, "ll_check_pass_bt"));
		// A wrong password shows a toast and starts no next screen.
		assertNull(shadowOf(check).getNextStartedActivity());
	}

	@Test
	public void newLoginPasswordsAreRefusedWithTheirMessages() throws Exception {
		Activity change = open(4, 0, null);
		refused(change, CHANGE, new String[][] {
				{ "", "newpass1", "请输入新密码" }, { "new pass1", "密码不能有空格" },
				{ "abc12", "密码要求6-20位之间" },
				{ "newpass1", "", "请再次输入新密码" },
				{ "newpass1", "newpass2", "新密码不一致，请重新输入" } });
		// The screen stays open and the stored password is unchanged after every refusal.
		assertFalse(change.isFinishing());
		assertEquals(encode("oldpass1"), acct().password);
	}

	@Test
	public void bindPhoneWithTheCodeSentToItThenChangeIt() throws Exception {
		Activity bind = open(6, 0, "手机号码绑定");
		assertEquals("手机号码绑定", text(bind, "ll_head_title"));
		typeCode(bind, NEW_PHONE);
		assertNull(click(bind, "ll_binding_ok"));
		assertEquals(NEW_PHONE, acct().phone);
		assertTrue(MemberCenterFm.isPhoneBound);
		// On success the screen shows a message layer and finishes 3000 ms later: still open at
		// 2900 ms, finishing by 3000.
		assertEquals(View.VISIBLE, view(bind, "ll_error_layer").getVisibility());
		assertEquals("恭喜您，手机号码绑定成功", text(bind, "ll_error_message"));
		idle(2900);
		assertFalse(bind.isFinishing());
		idle(100);
		assertTrue(bind.isFinishing());

		// change phone: 7 checks the bound number, then 6 binds the new one
		Activity check = open(7, 6, "更换手机号码");
		// The check step needs NEW_PHONE because that number is now bound.
		typeCode(check, NEW_PHONE);
		assertNull(click(check, "ll_binding_ok"));
		bind = next(check, 6, "更换手机号码");
		typeCode(bind, PHONE);
		assertNull(click(bind, "ll_binding_ok"));
		assertEquals(PHONE, acct().phone);
	}

	@Test
	public void bindPhoneRefusesBadNumbersAndCodesAndCountsDown() throws Exception {
		// Another account already holds PHONE, so binding it is refused.
		SdkServer.addAccount("other", encode("otherpass"), PHONE);
		Activity bind = open(6, 0, null);
		// Ten digits are refused before any request is made.
		type(bind, "ll_phone_number_et", "1390000000");
		assertEquals("请输入正确的11位手机号码", click(bind, "ll_get_code"));
		type(bind, "ll_phone_number_et", PHONE);
		assertEquals("该手机号码已被其他账号绑定", click(bind, "ll_get_code"));
		typeCode(bind, NEW_PHONE);
		// One second after a code is sent the button reads 59秒 and can't be clicked; after the
		// 60-second countdown it is clickable again.
		idle(1000);
		assertEquals("59秒后重试", text(bind, "ll_get_code"));
		assertFalse(view(bind, "ll_get_code").isClickable());
		idle(60000);
		assertEquals("获取验证码", text(bind, "ll_get_code"));
		assertTrue(view(bind, "ll_get_code").isClickable());
		// Chooses whichever of two codes differs from the one actually sent, so the code is always
		// wrong.
		type(bind, "ll_code_et", "0000".equals(SdkServer.lastCode(NEW_PHONE)) ? "1111" : "0000");
		assertEquals("验证码错误", click(bind, "ll_binding_ok"));
		assertEquals("", acct().phone);
		// Nothing is bound (phone is ""), so the check screen refuses any number.
		Activity check = open(7, 6, null);
		type(check, "ll_phone_number_et", NEW_PHONE);
		assertEquals("手机号码与绑定的号码不一致", click(check, "ll_get_code"));
	}

	@Test
	public void setPayPasswordAfterThePhoneCheck() throws Exception {
		// Setting the phone on the server account makes the phone check pass without a binding
		// step.
		acct().phone = PHONE;
		Activity check = open(7, 13, "验证手机号码");
		typeCode(check, PHONE);
		assertNull(click(check, "ll_binding_ok"));
		Activity set = next(check, 13, "验证手机号码");
		assertEquals("修改成功", submit(set, PAY, "pay123", "pay123"));
		assertTrue(set.isFinishing());
		assertTrue(MemberCenterFm.isPayPassSet);
		assertEquals(encode("pay123"), acct().payPassword);

		// With the flag cleared, the member centre at position 2 must learn from the server that a
		// pay password is set.
		MemberCenterFm.isPayPassSet = false;
		Activity centre = open(2, 0, null);
		answered();
		assertEquals("已设置", text(centre, "ll_pay_password_set"));
	}

	@Test
	public void payPasswordsAreRefusedWithTheirMessages() throws Exception {
		Activity set = open(13, 0, null);
		// 888888 passes the length check but is refused as too simple.
		refused(set, PAY, new String[][] {
				{ "", "pay123", "请输入支付密码" }, { "pay 123", "密码不能有空格" },
				{ "pay12", "密码要求6-12位之间" },
				{ "888888", "密码太简单，请重新设置" }, { "pay123", "", "请再次输入新密码" },
				{ "pay123", "pay124", "两次密码不一致，请重新输入" } });
		// After all refusals the pay password is still empty and the screen stays open.
		assertEquals("", acct().payPassword);
		assertFalse(set.isFinishing());
	}

	@Test
	public void setSecurityQuestionThenCheckIt() throws Exception {
		open(9, 4, TITLE);
		answered();
		assertEquals("没有设置密保问题", ShadowToast.getTextOfLatestToast());
		Activity set = open(8, 0, null);
		answered();
		// The set screen starts with a default question before one is picked.
		assertEquals("您母亲的姓名是？", text(set, "ll_question_edittext"));
		view(set, "ll_select_question").performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup rows = (ViewGroup) picker.findViewById(UtilResources.getId(set, "ll_content"));
		// The third row (index 2) is chosen, and the server stores its question id as "3", i.e.
		// ids count from 1.
		rows.getChildAt(2).performClick();
		// Idling with zero time runs the posted dismissal of the picker.
		idle(0);
		assertFalse(picker.isShowing());
		assertEquals("您的出生地是？", text(set, "ll_question_edittext"));
		type(set, "ll_answer", "上海");
		assertNull(click(set, "ll_set_ok"));
		assertTrue(set.isFinishing());
		assertTrue(MemberCenterFm.isQueationSet);
		assertEquals("3", acct().questionId);
		assertEquals("上海", acct().answer);

		Activity check = open(9, 4, TITLE);
		answered();
		assertEquals("您的出生地是？", text(check, "ll_question_edittext"));
		type(check, "ll_answer", "上海");
		assertNull(click(check, "ll_set_ok"));
		// The right answer leads on to position 4.
		next(check, 4, TITLE);
	}

	@Test
	public void securityAnswersOutsideTwoToSixteenOrWrongAreRefused() throws Exception {
		SdkServer.setQuestion(userid, "2", "北京");
		Activity check = open(9, 4, TITLE);
		answered();
		type(check, "ll_answer", "南京");
		assertEquals("密保答案错误", click(check, "ll_set_ok"));
		assertNull(shadowOf(check).getNextStartedActivity());

		Activity set = open(8, 0, null);
		answered();
		// Answers must be 2 to 16 characters; both rows are refused without changing the stored
		// answer.
		for (String[] row : new String[][] { { "", "密保答案不能为空" }, { "上", "密保答案长度必须在2-16位之间" } }) {
			type(set, "ll_answer", row[0]);
			assertEquals(row[1], click(set, "ll_set_ok"));
		}
		assertEquals("北京", acct().answer);
		// Sixteen characters is the upper bound and is accepted.
		type(set, "ll_answer", "abcdefghijklmnop");
		assertNull(click(set, "ll_set_ok"));
		assertEquals("abcdefghijklmnop", acct().answer);
	}

	@Test
	public void headBackClosesEachScreenAndLoggedOutScreensSayNotLoggedIn() throws Exception {
		SdkServer.setQuestion(userid, "1", "北京");
		Activity a = null;
		// Each screen is opened (waiting for any request it makes) and closed through its head
		// back control.
		for (int position : new int[] { 4, 5, 6, 7, 8, 9, 11, 13 }) {
			a = open(position, 4, TITLE);
			answered();
			view(a, "ll_head_back").performClick();
			assertTrue("position " + position, a.isFinishing());
		}
		// Once the login is cleared, every screen below reports the missing login, either on
		// opening or when its first request is made.
		UtilSharedPreferences.getInstance(a).cleanUserLogin(a);
		open(9, 4, TITLE);
		assertEquals("没有登录", ShadowToast.getTextOfLatestToast());
		Activity bind = open(6, 0, null);
		type(bind, "ll_phone_number_et", NEW_PHONE);
		assertEquals("没有登录", click(bind, "ll_get_code"));
		assertEquals("没有登录", submit(open(4, 0, null), CHANGE, "newpass1", "newpass1"));
		assertEquals("没有登录", submit(open(13, 0, null), PAY, "pay123", "pay123"));
	}
}
