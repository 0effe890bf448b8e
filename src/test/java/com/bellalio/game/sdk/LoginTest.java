/*
 * Drives the SDK's login screens end to end under Robolectric against a fake SDK server. Each test
 * opens SDKActivity from the intent that the game or SdkManager.login started, fills and clicks
 * views found by resource name, and then waits on printed output, toasts or listener reports.
 * configure writes SdkManager's static settings directly, so login can be called without the
 * game's initialisation.
 */
package com.bellalio.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import sdkserver.SdkServer;

import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.widget.floating.FloatingView;
import com.cd.ll.game.common.code.impl.MD5Encode;
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.cd.ll.game.sdk.SDKCallbackListenerNullException;
import com.tencent.tmgp.zlcq.ll.AppTesting;

/** The SDK's own login (account + password, phone + code, saved accounts). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Each callback is stored as its code, a space and the message, so a three-digit code always
	 * leaves the message after the first four characters.
	 */
	private final List<String> reports = new ArrayList<String>();
	private final SDKCallBackListener listener = new SDKCallBackListener() {
		public void callBack(int code, String msg) {
			reports.add(code + " " + msg);
		}
	};
	private Activity host;
	private Sms smsStore;

	@Before
	public void setUp() throws Exception {
		AppTesting.fresh();
		// Records the printed lines that waitFor and the request count search.
		AppTesting.captureOutput();
	}

	@Test
	public void engineLoginWithAccountAndPasswordHandsTheSessionToTheEngine() throws Exception {
		SdkServer.setChannel("CHANNEL_PLACEHOLDER", "1", "");
		// The account is stored with its password already in authEncode form, not as plain
		// secret1.
		String userid = SdkServer.addAccount("player1", new MD5Encode().authEncode("secret1", null), "");
		ActivityController<? extends Activity> game = AppTesting.launch();
		// Login is requested only after the init success line has been printed.
		waitFor("=INIT_SUCC=");
		AppTesting.engineCall(game.get(), "Login");
		// Robolectric does not start activities by itself, so the intent the game started is read
		// back and built into a running SDKActivity.
		SDKActivity sdk = Robolectric.buildActivity(SDKActivity.class, shadowOf(game.get()).getNextStartedActivity())
				.setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		type(sdk, "ll_edt_login_user_username", "player1");
		type(sdk, "ll_edt_login_user_password", "secret1");
		click(sdk, "ll_btn_login_user_submit");
		waitFor("engine: nativeSetInfo(" + SdkServer.account("player1").sid + ")");
		assertTrue(sdk.isFinishing());
		assertFalse(dialog.isShowing());
		assertEquals(1, AppTesting.engineCall(game.get(), "getSdkLoginStatus"));
		assertEquals(userid, Utils.getInstance().getLoginUserid(sdk));
		assertEquals("player1", UtilSharedPreferences.getInstance(sdk).getAccounts().get(0));

		// After a pause and resume, the most recently added window must be the floating button;
		// destroying the game ends the login.
		game.pause().resume();
		List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(sdk.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE))).getViews();
		assertTrue(overlays.get(overlays.size() - 1) instanceof FloatingView);
		game.pause().stop().destroy();
		assertFalse(Utils.getInstance().isLogin(sdk));
	}

	@Test
	public void accountLoginRefusesEmptyFieldsLocallyAndShowsTheServersRefusal() throws Exception {
		SdkServer.addAccount("player1", new MD5Encode().authEncode("secret1", null), "");
		SDKActivity sdk = openLogin();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each of the first two submits leaves one field empty and is refused locally; only the
		// third, with a wrong password, reaches the server.
		type(sdk, "ll_edt_login_user_password", "secret1");
		click(sdk, "ll_btn_login_user_submit");
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		type(sdk, "ll_edt_login_user_username", "player1");
		type(sdk, "ll_edt_login_user_password", "");
		click(sdk, "ll_btn_login_user_submit");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(sdk, "ll_edt_login_user_password", "wrong1");
		click(sdk, "ll_btn_login_user_submit");
		waitForToast("密码错误");
		// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
		// how many times the login path was printed. A count of 1 means the two empty-field
		// submits made no request.
		assertEquals(1, AppTesting.output().split("server: /sdk/login ", -1).length - 1);
		assertTrue(dialog.isShowing());
		assertFalse(sdk.isFinishing());
		assertFalse(Utils.getInstance().isLogin(sdk));
		assertTrue(reports.isEmpty());
	}

	@Test
	public void phoneLoginTakesTheSentCodeTypedOrFromAnSms() throws Exception {
		String userid = SdkServer.addAccount("player2", "x", "13900000001");
		SDKActivity sdk = openLogin();
		// An SMS that arrives while the account form is shown leaves the code field empty.
		sms(sdk, "1069017001", "验证码 1234");
		assertEquals("", text(sdk, "ll_edt_login_phone_verify"));
		click(sdk, "ll_img_login_user_other");
		type(sdk, "ll_edt_login_phone", "13900000001");
		click(sdk, "ll_txt_phone_resend");
		waitForToast("验证码已发送");
		String code = SdkServer.lastCode("13900000001");
		// The typed code cannot be the sent one: "1111" when the server sent "0000", otherwise
		// "0000".
		type(sdk, "ll_edt_login_phone_verify", code.equals("0000") ? "1111" : "0000");
		click(sdk, "ll_btn_login_phone_submit");
		waitForToast("验证码错误");
		assertFalse(Utils.getInstance().isLogin(sdk));

		type(sdk, "ll_edt_login_phone_verify", "");
		// An SMS from another sender is ignored even when it holds the right code; only the
		// message from 1069017001 fills the field.
		sms(sdk, "10086", "验证码 " + code);
		assertEquals("", text(sdk, "ll_edt_login_phone_verify"));
		sms(sdk, "1069017001", "您的验证码为" + code + "，10分钟内有效");
		assertEquals(code, text(sdk, "ll_edt_login_phone_verify"));
		click(sdk, "ll_btn_login_phone_submit");
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !reports.isEmpty();
			}
		});
		assertTrue(reports.get(0).startsWith("210 "));
		// substring(4) drops "210 ", leaving the JSON message, whose sid must be the account's.
		assertEquals(SdkServer.user(userid).sid, new JSONObject(reports.get(0).substring(4)).getString("sid"));
		assertEquals(userid, Utils.getInstance().getLoginUserid(sdk));
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void savedAccountPickerFillsTheFormAndForgotPasswordTakesTheAccount() throws Exception {
		UtilSharedPreferences saved = UtilSharedPreferences.getInstance(RuntimeEnvironment.getApplication());
		saved.saveAccount("alice", "alicepw");
		saved.saveAccount("bob", "bobpw");
		SDKActivity sdk = openLogin();
		click(sdk, "ll_select_name");
		Dialog picker = ShadowDialog.getLatestDialog();
		((ViewGroup) picker.findViewById(id(sdk, "ll_content"))).getChildAt(1).performClick();
		// The picker posts its choice through a Handler, so the main looper has to run before the
		// form shows the account.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(picker.isShowing());
		assertEquals("alice", text(sdk, "ll_edt_login_user_username"));
		assertEquals("alicepw", text(sdk, "ll_edt_login_user_password"));
		click(sdk, "ll_forget_pass");
		Intent forgot = shadowOf(sdk).getNextStartedActivity();
		assertEquals(SdkPosition.POSITION_FORGET_PASS, forgot.getIntExtra(SdkPosition.KEY_POSITION, 0));
		assertEquals("alice", forgot.getStringExtra(SdkPosition.KEY_POSITION_STRING));
	}

	@Test
	public void loginNeedsAListenerAndTheConfig() throws Exception {
		configure();
		try {
			SdkManager.defaultSDK().login(host, null);
			fail();
		} catch (SDKCallbackListenerNullException e) {
			assertNull(shadowOf(host).getNextStartedActivity());
		}
		configure();
		// With channel cleared, login must report code 103 through the listener instead of opening
		// the screen.
		SdkManager.channel = null;
		SdkManager.defaultSDK().login(host, listener);
		assertEquals("103 未初始化SDK！", reports.remove(0));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	/**
	 * Sets the static SdkManager fields that login reads, and builds a fresh plain host activity
	 * on each call.
	 */
	private void configure() {
		SdkManager.appid = "a";
		SdkManager.appkey = "k";
		SdkManager.privateKey = "p";
		SdkManager.channel = "c";
		SdkManager.lockCannelStatus = 1;
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Opens the login the way SdkManager.login does for a game activity. */
	private SDKActivity openLogin() throws Exception {
		configure();
		SdkManager.defaultSDK().login(host, listener);
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started
		// activity can be read only once.
		return Robolectric.buildActivity(SDKActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** The phone's SMS store, holding one unread message. */
	public static class Sms extends ContentProvider {
		MatrixCursor unread;

		public boolean onCreate() {
			return true;
		}

		/**
		 * uri, selection and order are ignored; the current cursor is returned as it is.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return unread;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** An unread SMS in the inbox, then the change notice the SMS app sends. */
	private void sms(SDKActivity sdk, String from, String body) {
		if (smsStore == null) {
			smsStore = Robolectric.setupContentProvider(Sms.class, "sms");
		}
		// Each call replaces the inbox with a single unread row, so observers only ever see the
		// latest message.
		smsStore.unread = new MatrixCursor(new String[] { "_id", "address", "read", "body" });
		smsStore.unread.addRow(new Object[] { 1, from, 0, body });
		// The notice wakes any observer registered on the SMS URI; idling the main looper runs
		// that observer before the test asserts.
		sdk.getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int id(SDKActivity sdk, String name) {
		return sdk.getResources().getIdentifier(name, "id", sdk.getPackageName());
	}

	private void type(SDKActivity sdk, String name, String value) {
		((EditText) sdk.loginMainView.findViewById(id(sdk, name))).setText(value);
	}

	private String text(SDKActivity sdk, String name) {
		return ((EditText) sdk.loginMainView.findViewById(id(sdk, name))).getText().toString();
	}

	private void click(SDKActivity sdk, String name) {
		sdk.loginMainView.findViewById(id(sdk, name)).performClick();
		// Idling after the click runs whatever the click posted to the main looper before the test
		// checks the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(final String printed) throws Exception {
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTesting.output().contains(printed);
			}
		});
	}

	private void waitForToast(final String text) throws Exception {
		AppTesting.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so an earlier toast with the same text does
				// not count once another has replaced it.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
