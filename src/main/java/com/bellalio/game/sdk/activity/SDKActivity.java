/*
 * Hosts one of the SDK's account or payment screens, picked by the integer position in the
 * launching intent's extras, alongside a title string and a follow-up position. Login and payment
 * are shown as SdkDialog windows sized by device type and orientation; every other position
 * becomes the activity's own content view. For its whole life the activity watches the SMS
 * provider, and while the login view shows its phone-login panel it copies a four-digit code from
 * the newest unread matching message into that view. The back key goes to the retrieve-password
 * view when that view is the root content; otherwise it closes the activity.
 */
package com.bellalio.game.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cd.ll.game.common.util.CommonUtils;
import com.cd.ll.game.common.util.UtilDPI;
import com.cd.ll.game.common.util.UtilResources;
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.pay.PayGameMainView;
import com.bellalio.game.sdk.view.pay.PayGameUserEnterView;
import com.bellalio.game.sdk.view.user.BoundPhoneView;
import com.bellalio.game.sdk.view.user.ChangePasswordView;
import com.bellalio.game.sdk.view.user.CheckPasswordView;
import com.bellalio.game.sdk.view.user.CheckPhoneView;
import com.bellalio.game.sdk.view.user.CheckSecurityQuestionView;
import com.bellalio.game.sdk.view.user.LoginMainView;
import com.bellalio.game.sdk.view.user.MemberCenterView;
import com.bellalio.game.sdk.view.user.RetrievePasswordView;
import com.bellalio.game.sdk.view.user.SelectAuthMethodView;
import com.bellalio.game.sdk.view.user.SetPayPasswordView;
import com.bellalio.game.sdk.view.user.SetSecurityQuestionView;
import com.bellalio.game.sdk.widget.SdkDialog;
import com.bellalio.game.sdk.widget.listener.DialogDismissListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SDKActivity extends FragmentActivity {
	/**
	 * Static, so one listener is shared by every instance; it is handed unchanged to both payment
	 * views and must be assigned before a payment position is launched.
	 */
	public static SDKCallBackListener sdkCallBackListener;
	/**
	 * Stays null for positions that use setContentView instead of a dialog.
	 */
	private SdkDialog sdkDialog;
	public LoginMainView loginMainView;
	public PayGameUserEnterView cRechargeUserEnterView;
	private WindowManager.LayoutParams layoutParams;
	private String activityTitle;
	private RetrievePasswordView retrievePasswordView;
	/**
	 * Registered in onCreate and unregistered in onDestroy; its callbacks read loginMainView from
	 * this activity.
	 */
	SmsContent content;
	/**
	 * keyPosition selects the screen; nextPosition is passed on to the check and select-method
	 * views.
	 */
	private int keyPosition,nextPosition;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A missing int extra reads as 0, which matches no case, so the default branch runs and no
		// screen is built.
		Bundle extras = getIntent().getExtras();
		activityTitle = extras.getString(SdkPosition.KEY_POSITION_STRING);
		keyPosition = extras.getInt(SdkPosition.KEY_POSITION);
		nextPosition = extras.getInt(SdkPosition.KEY_POSITION_NEXT);
		// The Handler binds to the main looper here, so onChange runs on the UI thread, where
		// managedQuery and the view update are made.
		content = new SmsContent(new Handler());
		//注册短信变化监听
		this.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, content);
		switch (keyPosition) {
		case SdkPosition.POSITION_LOGIN:
			sdkDialog = new SdkDialog(this, UtilResources.getStyleId(this, "ll_dialog_login"));
			loginMainView = new LoginMainView(this, sdkDialog);
			sdkDialog.setContentView(loginMainView);
			sdkDialog.setCanceledOnTouchOutside(false);
			sdkDialog.show();
			// Width rules: tablet landscape uses UtilDPI.getIntY(650), phone landscape uses
			// getInt(650), and both portrait cases use getInt(460).
			if (CommonUtils.getInstance().isTablet(this)) {
				if (isScreenOriatationLandscape(this)) {
					layoutParams = sdkDialog.getWindow().getAttributes();
					layoutParams.width = UtilDPI.getIntY(this, 650);
				} else {
					layoutParams = sdkDialog.getWindow().getAttributes();
					layoutParams.width = UtilDPI.getInt(this, 460);
				}
			} else {
				if (isScreenOriatationLandscape(this)) {
					layoutParams = sdkDialog.getWindow().getAttributes();
					layoutParams.width = UtilDPI.getInt(this, 650);
				} else {
					layoutParams = sdkDialog.getWindow().getAttributes();
					layoutParams.width = UtilDPI.getInt(this, 460);
				}
			}
			// The width is written back after show(), once the dialog window exists, so it takes
			// effect on the visible window.
			sdkDialog.getWindow().setAttributes(layoutParams);
			break;
		case SdkPosition.POSITION_USERCENTER:
			// Opens the member center on fragment index 0 (FRAGMENT_POSITION_USERCENTER), filling
			// the screen.
			setContentView(new MemberCenterView(this, SdkPosition.FRAGMENT_POSITION_USERCENTER), new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
			break;
		case SdkPosition.POSITION_CHANGE_PASSWORD: // 修改密码
			setContentView(new ChangePasswordView(this));
			break;
		case SdkPosition.POSITION_CHECK_PASSWORD:
			setContentView(new CheckPasswordView(this, activityTitle,nextPosition));
			break;
		case SdkPosition.POSITION_BINDING_PHONE:
			setContentView(new BoundPhoneView(this,activityTitle));
			break;
		case SdkPosition.POSITION_CHECK_PHONE:
			setContentView(new CheckPhoneView(this, activityTitle, nextPosition));
			break;
		case SdkPosition.POSITION_SECURITYQUESTION_SET:
			setContentView(new SetSecurityQuestionView(this));
			break;
		case SdkPosition.POSITION_CHECK_SECURITYQUESTION:
			setContentView(new CheckSecurityQuestionView(this, nextPosition,activityTitle));
			break;
		case SdkPosition.POSITION_FORGET_PASS:
			// Kept in a field so onKeyDown can recognise this view and pass the back key to it.
			retrievePasswordView = new RetrievePasswordView(this,extras.getString(SdkPosition.KEY_POSITION_STRING));
			setContentView(retrievePasswordView);
			break;
		case SdkPosition.POSITION_SELECT_ANTH_METHOD:
			setContentView(new SelectAuthMethodView(this, activityTitle, nextPosition));
			break;
		case SdkPosition.POSITION_PAY_MAIN:
			// getFloat returns 0 when "KEY_MONEY" is absent, so a missing or non-positive amount
			// opens the 460-wide user-entry dialog; a positive amount opens the full-screen
			// payment view.
			if (extras.getFloat("KEY_MONEY") <= 0) {
				sdkDialog = new SdkDialog(this, UtilResources.getStyleId(this,"ll_dialog_login"));
				cRechargeUserEnterView = new PayGameUserEnterView(this,sdkDialog, extras, sdkCallBackListener);
				sdkDialog.setContentView(cRechargeUserEnterView);
				sdkDialog.setCanceledOnTouchOutside(false);
				sdkDialog.show();
				layoutParams = sdkDialog.getWindow().getAttributes();
				layoutParams.width = UtilDPI.getInt(this, 460);
				sdkDialog.getWindow().setAttributes(layoutParams);
			}else {
				sdkDialog = new SdkDialog(this,UtilResources.getStyleId(this,"ll_full_screen_dialog"));
				PayGameMainView payMainView = new PayGameMainView(this,sdkDialog, extras, sdkCallBackListener);
				sdkDialog.setContentView(payMainView.getMainView());
				sdkDialog.setCanceledOnTouchOutside(false);
				sdkDialog.show();
			}
			if(sdkDialog != null){
				sdkDialog.setOnDismissListener(new DialogDismissListener(this));
			}
			break;
		case SdkPosition.POSITION_SET_PAY_PASS:
			setContentView(new SetPayPasswordView(this));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always reported as handled; every other key goes to the default handling.
		boolean handled = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// getRootView is null when setContentView was never called, as with the dialog
			// positions, so back then just finishes the activity.
			if (getRootView(SDKActivity.this) != null
					&& getRootView(SDKActivity.this) == retrievePasswordView) {
				retrievePasswordView.onKeyDown(keyCode, event);
			} else {
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private View getRootView(Activity context){
		// android.R.id.content is the frame that setContentView fills; its first child is the view
		// passed in.
		return ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the observer registered in onCreate so the provider stops calling back into a
		// destroyed activity.
		getContentResolver().unregisterContentObserver(content);
	}

	public static boolean isScreenOriatationLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Scans the text for runs of digits and dots and keeps the last run that is exactly four
	 * characters long; e.g. "code 1234, valid 5 min" gives runs "1234" and "5", so the result is
	 * "1234". With no such run it returns "".
	 */
	private String getDynamicPassword(String str) {
		String pattern = "[0-9\\.]+";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(str);
		String dynamicPassword = "";
		while (m.find()) {
			String smsNumber = m.group();
			if(smsNumber.length() == 4){
				dynamicPassword = smsNumber;
			}
		}
		return dynamicPassword;
	}

	/**
	 * Called when anything under the SMS URI changes; it only reads messages and hands the
	 * extracted code to loginMainView.
	 */
	class SmsContent extends ContentObserver {
		private Cursor cursor = null;
		public SmsContent(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Skips the query unless the login view exists and is currently showing its
			// phone-login content view.
			if(loginMainView != null && loginMainView.postionView == loginMainView.contentLoginPhoneView ){
				// 读取收件箱中未读的短信
				cursor = managedQuery(Uri.parse("content://sms/inbox"),
						new String[] { "_id", "address", "read", "body" },
						" read=?", new String[] { "0" }, "_id desc");
				if (cursor != null && cursor.getCount() > 0) {
					ContentValues values = new ContentValues();
					values.put("read", "1");
					// Steps onto the first row and stops; with "_id desc" ordering, that row is
					// the newest unread message.
					while (cursor.moveToNext()) {
						break;
					}
					int body = cursor.getColumnIndex("body");
					int add = cursor.getColumnIndex("address");
					String smsbody = cursor.getString(body);
					// Only messages whose sender address begins with the given prefix are used for
					// the code.
					if (cursor.getString(add).startsWith("106901700", 0)) {
						if(loginMainView != null){
							loginMainView.setPhoneCode(getDynamicPassword(smsbody));
						}
					}
				}
				if(Build.VERSION.SDK_INT < 14){
					cursor.close();
				}
			}
		}
	}
}
