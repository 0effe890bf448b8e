/*
 * Tests the password recovery flow that SDKActivity opens from the login view's forgot-password
 * link. setUp clears static state, copies appid, appkey, private key and channel from manifest
 * meta-data into SdkManager, sets lockCannelStatus to 1, and opens a login activity that stays
 * alive for the whole test. forgot types a name into that login view, clicks the link and builds
 * the started intent into the recovery screen, which shows one section at a time. Helpers click a
 * button and then pump the main looper until a section shows or a toast appears, because server
 * answers arrive on other threads. steps() reads the five step markers to check progress.
 */
package com.bellalio.game.sdk.view.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.code.impl.MD5Encode;
import com.tencent.tmgp.zlcq.ll.AppTesting;

/** Retrieve a forgotten password, from the login view's "forgot password". */
@RunWith(RobolectricTestRunner.class)
public class RetrievePasswordTest {

	/**
	 * Accounts made with phone=true get this number, and the server's last sent code is looked up
	 * by it.
	 */
	private static final String PHONE = "13800138000";
	/**
	 * The login view stays open after the recovery screen finishes, so the first test can log in
	 * with the new password.
	 */
	private SDKActivity login;
	/**
	 * Set only by forgot. root() and part() read from it, so forgot must run before either is
	 * used.
	 */
	private SDKActivity screen;

	@Before
	public void setUp() throws Exception {
		AppTesting.fresh();
		UtilMataData meta = UtilMataData.getUtilMataData();
		SdkManager.appid = meta.getMetaDataAppid(RuntimeEnvironment.getApplication());
		SdkManager.appkey = meta.getMetaDataAppkey(RuntimeEnvironment.getApplication());
		SdkManager.privateKey = meta.getMetaDataPrivatekey(RuntimeEnvironment.getApplication());
		SdkManager.channel = meta.getMetaDataChannel(RuntimeEnvironment.getApplication());
		// Set directly, without waiting for the SDK's channel answer.
		SdkManager.lockCannelStatus = 1;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDKActivity.class);
		intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_LOGIN);
		login = Robolectric.buildActivity(SDKActivity.class, intent).setup().get();
	}

	private static String account(String name, boolean phone, String questionId) {
		// The stored password is the authEncode hash of "oldpass1", so a later check can compare
		// it with what the server holds. Without a phone flag, the phone is null.
		String userid = SdkServer.addAccount(name, new MD5Encode().authEncode("oldpass1", null), phone ? PHONE : null);
		if (questionId != null) {
			// A question is set only when an id is given, and its answer is always "wang".
			SdkServer.setQuestion(userid, questionId, "wang");
		}
		return userid;
	}

	private static View find(View root, String name) {
		return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
	}

	private View root() {
		return screen.getWindow().getDecorView();
	}

	private View part(String section, String name) {
		// The lookup is scoped to one section, so ids used in several sections, such as
		// ll_next_step, resolve to that section's own view.
		return find(find(root(), section), name);
	}

	private static void type(View field, String text) {
		((TextView) field).setText(text);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Opens the screen from the login view's "forgot password" with the account typed there. */
	private void forgot(String typed) {
		// Whatever is typed into the login name field is carried into the recovery screen's
		// ll_name.
		type(find(login.loginMainView, "ll_edt_login_user_username"), typed);
		find(login.loginMainView, "ll_forget_pass").performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		screen = Robolectric.buildActivity(SDKActivity.class, next).setup().get();
	}

	/** Clicks and waits until the given section shows (its answer has come). */
	private void clickUntil(View v, final String section) throws Exception {
		v.performClick();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// isShown is true only when the view and all its ancestors are visible, so it
				// detects the section that replaced the previous one.
				return find(root(), section).isShown();
			}
		});
	}

	/** Clicks and waits for a toast (the server's message). */
	private String clickForToast(View v) throws Exception {
		// Without the reset, a toast from an earlier step would satisfy the wait at once.
		ShadowToast.reset();
		v.performClick();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/** Step markers, F for a focused one and - for the others. */
	private String steps() {
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			// Each marker's background is traced back to its drawable resource. A name containing
			// "focus" counts as reached, so "FFF--" means the first three steps.
			int res = shadowOf(find(root(), "ll_step_" + i).getBackground()).getCreatedFromResId();
			b.append(screen.getResources().getResourceEntryName(res).contains("focus") ? "F" : "-");
		}
		return b.toString();
	}

	private void back() {
		// The key goes straight to onKeyDown. The tests show this moves back one section, and only
		// finishes the screen from the first section.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Picks the first row of the picker dialog just shown. */
	private static void pickFirst() {
		Dialog picker = ShadowDialog.getLatestDialog();
		((ViewGroup) find(picker.getWindow().getDecorView(), "ll_content")).getChildAt(0).performClick();
	}

	@Test
	public void forgottenPasswordIsResetByPhoneCodeAndTheNewOneLogsIn() throws Exception {
		// This account has both a phone and a question, so the screen stops at the method choice
		// first.
		String userid = account("player01", true, "2");
		forgot("player01");
		assertEquals("player01", text(find(root(), "ll_name")));
		assertEquals("F----", steps());
		clickUntil(find(root(), "ll_next_step"), "ll_select_method");
		assertEquals("FF---", steps());
		clickUntil(find(root(), "ll_by_phone"), "ll_method_phone");
		assertEquals("FFF--", steps());
		type(part("ll_method_phone", "ll_phone_number"), PHONE);
		// The code is sent by the server, so the test waits until the server has recorded one for
		// PHONE and then types it back.
		part("ll_method_phone", "ll_get_code").performClick();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return SdkServer.lastCode(PHONE) != null;
			}
		});
		type(part("ll_method_phone", "ll_code"), SdkServer.lastCode(PHONE));
		clickUntil(part("ll_method_phone", "ll_next_step"), "ll_new_password");
		assertEquals("FFFF-", steps());
		type(part("ll_new_password", "ll_password"), "newpass1");
		type(part("ll_new_password", "ll_password_again"), "newpass1");
		clickUntil(part("ll_new_password", "ll_next_step"), "ll_complete");
		assertEquals("FFFFF", steps());
		assertEquals("player01", text(part("ll_complete", "ll_name")));
		// The complete section shows the new password as plain text, beside the name and phone.
		assertEquals("newpass1", text(part("ll_complete", "ll_password")));
		assertEquals(PHONE, text(part("ll_complete", "ll_phone_number")));
		part("ll_complete", "ll_finish").performClick();
		assertTrue(screen.isFinishing());

		type(find(login.loginMainView, "ll_edt_login_user_password"), "newpass1");
		// The login view from setUp is still alive. Logging in with the new password finishes it
		// and stores the account's userid.
		find(login.loginMainView, "ll_btn_login_user_submit").performClick();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(userid, UtilSharedPreferences.getInstance(login).getLoginUserid());
	}

	@Test
	public void accountIsCheckedOrPickedAndAQuestionOnlyAccountIsAskedItsQuestion() throws Exception {
		account("player02", false, "3");
		// Saving the account locally is what lists it in the name picker opened by ll_select_name.
		UtilSharedPreferences.getInstance(login).saveAccount("player02", null);
		forgot("");
		View next = find(root(), "ll_next_step");
		// The empty-name and name-format checks toast at once, with no server call, so the toasts
		// are read without waiting.
		next.performClick();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		type(find(root(), "ll_name"), "p#1");
		next.performClick();
		assertEquals("账号要求4-20位字母、数字或下划线", ShadowToast.getTextOfLatestToast());
		assertTrue(find(root(), "ll_input_account").isShown());

		find(root(), "ll_select_name").performClick();
		pickFirst();
		// The picked name reaches the field only after the looper runs.
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(find(root(), "ll_name")).equals("player02");
			}
		});
		// An account with only a question skips the method choice and lands on the question
		// section, still marked FFF--.
		clickUntil(next, "ll_method_question");
		assertEquals("FFF--", steps());
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(part("ll_method_question", "ll_ask")).equals("您的出生地是？");
			}
		});
		// Clearing the field and picking the first row of the question picker must fill in the
		// same question text again.
		type(part("ll_method_question", "ll_ask"), "");
		part("ll_method_question", "ll_select_question").performClick();
		pickFirst();
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(part("ll_method_question", "ll_ask")).equals("您的出生地是？");
			}
		});
		type(part("ll_method_question", "ll_answer"), "li");
		// The wrong answer is rejected with a toast from the server, and the right one moves on to
		// the new password section.
		assertEquals("密保答案错误", clickForToast(part("ll_method_question", "ll_next_step")));
		type(part("ll_method_question", "ll_answer"), "wang");
		clickUntil(part("ll_method_question", "ll_next_step"), "ll_new_password");

		View set = part("ll_new_password", "ll_next_step");
		type(part("ll_new_password", "ll_password"), "newpass1");
		type(part("ll_new_password", "ll_password_again"), "newpass2");
		// Mismatched passwords, and then a four-character password, are both refused locally. The
		// section stays open and the server keeps the old hash.
		set.performClick();
		assertEquals("两次密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		type(part("ll_new_password", "ll_password_again"), "new1");
		type(part("ll_new_password", "ll_password"), "new1");
		set.performClick();
		assertEquals("密码要求6-20位之间", ShadowToast.getTextOfLatestToast());
		assertTrue(part("ll_new_password", "ll_password").isShown());
		assertEquals(new MD5Encode().authEncode("oldpass1", null), SdkServer.account("player02").password);

		// Back goes from the new password section to the question section, then to the account
		// input, and only the third back finishes the screen.
		back();
		assertTrue(find(root(), "ll_method_question").isShown());
		assertEquals("FFF--", steps());
		back();
		assertTrue(find(root(), "ll_input_account").isShown());
		assertEquals("F----", steps());
		assertFalse(screen.isFinishing());
		back();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void phoneOnlyGoesToThePhoneStepAndNeitherToNoVerify() throws Exception {
		// player03 has only a phone, and player04 has neither a phone nor a question.
		account("player03", true, null);
		account("player04", false, null);
		forgot("player03");
		clickUntil(find(root(), "ll_next_step"), "ll_method_phone");
		assertEquals("FFF--", steps());
		type(part("ll_method_phone", "ll_phone_number"), PHONE);
		// An unknown code gets a toast from the server and leaves the phone step showing.
		type(part("ll_method_phone", "ll_code"), "0000");
		assertEquals("验证码错误", clickForToast(part("ll_method_phone", "ll_next_step")));
		assertTrue(find(root(), "ll_method_phone").isShown());

		// One back from the phone step returns straight to the account input, because the method
		// choice was never shown.
		back();
		assertEquals("F----", steps());
		type(find(root(), "ll_name"), "player04");
		// An account with no phone and no question jumps to ll_no_verify, with all five markers
		// lit.
		clickUntil(find(root(), "ll_next_step"), "ll_no_verify");
		assertEquals("FFFFF", steps());
		find(root(), "ll_back_to_login").performClick();
		assertTrue(screen.isFinishing());
	}
}
