/*
 * Keeps SDK login state in one private preferences file. It holds the current user id, account and
 * sid, the saved accounts as a JSON array string with the newest first, one password entry per
 * account under a prefixed key, and a one-time flag. A process-wide instance built from the
 * application context backs most methods; savaXiaomiNotify and cleanUserLogin reopen the same file
 * from the context they are given. Every write uses commit, so the change is stored before the
 * method returns.
 */
package com.bellalio.game.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SDK 本地保存的数据：当前登录、登录过的账号（最近的在前）、小米提示是否已显示。
 */
public class UtilSharedPreferences {

	private static final String FILE_NAME = "ll_sdk_user";
	private static final String KEY_USERID = "login_userid";
	private static final String KEY_ACCOUNT = "login_account";
	private static final String KEY_SID = "login_sid";
	private static final String KEY_ACCOUNTS = "accounts";
	private static final String KEY_PASSWORD_PREFIX = "password_";
	private static final String KEY_XIAOMI_NOTIFY = "xiaomi_notify";

	/**
	 * Built from the application context, so the shared instance does not keep the first caller's
	 * activity.
	 */
	private static UtilSharedPreferences instance;
	private SharedPreferences sp;

	private UtilSharedPreferences(Context context) {
		sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized UtilSharedPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new UtilSharedPreferences(context.getApplicationContext());
		}
		return instance;
	}

	public boolean getXiaomiNotify() {
		return sp.getBoolean(KEY_XIAOMI_NOTIFY, false);
	}

	public void savaXiaomiNotify(Context context) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_XIAOMI_NOTIFY, true).commit();
	}

	public void saveUserLogin(String userid, String account, String sid) {
		sp.edit().putString(KEY_USERID, userid).putString(KEY_ACCOUNT, account)
				.putString(KEY_SID, sid).commit();
	}

	public void cleanUserLogin(Context context) {
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.remove(KEY_USERID).remove(KEY_ACCOUNT).remove(KEY_SID).commit();
	}

	/** 没有登录时为 null */
	public String getLoginUserid() {
		return sp.getString(KEY_USERID, null);
	}

	/**
	 * 把账号放到已保存列表的最前面；password 为 null 时保留原来保存的密码。
	 */
	public void saveAccount(String account, String password) {
		List<String> accounts = getAccounts();
		// Removing before inserting keeps each account once; for example [b, a] with
		// saveAccount("a") becomes [a, b].
		accounts.remove(account);
		accounts.add(0, account);
		SharedPreferences.Editor editor = sp.edit().putString(KEY_ACCOUNTS,
				new JSONArray(accounts).toString());
		if (password != null) {
			editor.putString(KEY_PASSWORD_PREFIX + account, password);
		}
		editor.commit();
	}

	public List<String> getAccounts() {
		List<String> accounts = new ArrayList<String>();
		try {
			// A missing key falls back to an empty JSON array and gives an empty list; a malformed
			// value is logged and the list holds only the entries read before the error, possibly
			// none.
			JSONArray array = new JSONArray(sp.getString(KEY_ACCOUNTS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				accounts.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return accounts;
	}

	/** 没有保存密码时为 null */
	public String getAccountPassword(String account) {
		// Passwords are keyed by account name, so moving an account within the list does not
		// affect its stored password.
		return sp.getString(KEY_PASSWORD_PREFIX + account, null);
	}
}
