/*
 * Shows the logged-in user's account page. It inflates a layout, loads account data from the
 * user-info endpoint, and routes taps to account-security screens, a recharge dialog, or back to
 * the game. The lifecycle fixes the order: onAttach stores the activity that every later step uses
 * as context, onActivityCreated looks up the views and then calls getData, and onResume redraws
 * the phone-bound and pay-password labels from the static flags. The three static flags are shared
 * by all instances and read by other classes. The response handler in getData writes two of them,
 * and the click handlers read them to pick which SDKActivity step to open.
 */
package com.bellalio.game.sdk.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestUserClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.util.UtilDPI;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.pay.PayCoinUserEnterView;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.view.user.TradingRecordView;
import com.bellalio.game.sdk.widget.SdkDialog;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;

/**
 * 用户中心fragment
 * 
 * */
public class MemberCenterFm extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach before any view or network work, so onCreateView and later callbacks can
	 * resolve resources, start intents and show toasts against it.
	 */
	public Activity activity;

	/**
	 * Built in onCreate and reused by the getData response handler to turn the response bytes into
	 * a map.
	 */
	private JsonObjectCoder jsonObjectCoder;

	/**
	 * 手机是否已经绑定
	 * */
	public static boolean isPhoneBound = false;
	/**
	 * 是否设置密保问题
	 * */
	public static boolean isQueationSet = false;

	/**
	 * 是否设置支付密码
	 * */
	public static boolean isPayPassSet = false;

	/**
	 * Holds the last decoded user-info response; it is replaced on each successful callback and
	 * read only inside that callback.
	 */
	private Map<String, Object> userDataMap;

	private Button btnToGame;// 立即进入游戏

	private RelativeLayout layBindingPhoneNumber;// 手机绑定

	private RelativeLayout layUcenterChangePassword;// 修改密码

	private RelativeLayout laySetPayPassword;// 设置支付密码

	private LinearLayout layBellalioRecharge;// 充流链币

	private TextView txtUserName;// 用户名
	private TextView txtLastSignTime;// 上次登录时间
	private TextView txtPhoneBound;// 手机是否绑定
	private TextView txtPayPasswordSet;// 支付密码是否设置
	private TextView txtAccountBalance;// 账户余额
	private TextView txtMoneySuffix;// 货币后缀

	/**
	 * Scratch copy of the recharge dialog's window attributes, used only to change the dialog's
	 * width.
	 */
	private WindowManager.LayoutParams layoutParams;
	private SdkDialog payBalanceUserEnterDialog;// 充值界面
	private SdkDialog tradingRecordDialog;// 交易记录

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jsonObjectCoder = new JsonObjectCoder();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(
				UtilResources.getLayoutId(activity, "ll_member_center_user"),
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout; every id is looked up by name through UtilResources.
		layUcenterChangePassword = (RelativeLayout) getView().findViewById(
				UtilResources.getId(activity, "ll_ucenter_change_password"));
		layUcenterChangePassword.setOnClickListener(this);
		txtUserName = (TextView) getView().findViewById(
				UtilResources.getId(activity, "ll_user_name_text"));
		txtLastSignTime = (TextView) getView().findViewById(
				UtilResources.getId(activity, "ll_last_sign_time"));
		txtPhoneBound = (TextView) getView().findViewById(
				UtilResources.getId(activity, "ll_phone_bound"));
		txtPayPasswordSet = (TextView) getView().findViewById(
				UtilResources.getId(activity, "ll_pay_password_set"));

		txtAccountBalance = (TextView) getView().findViewById(
				UtilResources.getId(activity, "ll_account_balance_text"));

		txtMoneySuffix = (TextView) getView().findViewById(
				UtilResources.getId(activity, "ll_recharge_money_suffix"));
		layBindingPhoneNumber = (RelativeLayout) getView().findViewById(
				UtilResources.getId(activity, "ll_ucenter_binding_phone_number"));
		layBindingPhoneNumber.setOnClickListener(this);
		laySetPayPassword = (RelativeLayout) getView().findViewById(
				UtilResources.getId(activity, "ll_ucenter_set_pay_password"));
		laySetPayPassword.setOnClickListener(this);
		layBellalioRecharge = (LinearLayout) getView().findViewById(
				UtilResources.getId(activity, "ll_bellalio_recharge_item_port"));
		layBellalioRecharge.setOnClickListener(this);
		btnToGame = (Button) getView().findViewById(
				UtilResources.getId(activity, "ll_to_game_button"));
		btnToGame.setOnClickListener(this);

		// Called last so that every label the response handler writes has already been looked up.
		getData();// 获取数据
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onActivityCreated on first display and again whenever the user comes back
		// from an SDKActivity screen. Because the flags are static, before the first response
		// arrives the labels show whatever an earlier instance left in them.
		updateView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Maps each flag to a fixed label text and sets no other view, so balance, name and last-login
	 * time come only from getData.
	 */
	private void updateView() {
		if (isPhoneBound) {
			txtPhoneBound.setText("已绑定"); 
		} else {
			txtPhoneBound.setText("未绑定"); 
		}

		if (isPayPassSet) {
			txtPayPasswordSet.setText("已设置");
		} else {
			txtPayPasswordSet.setText("未设置");
		}
	}

	@Override
	public void onClick(View v) {
		// Compares view references, not ids, so only the exact views wired up in onActivityCreated
		// match; any other view is ignored.
		if (v == layUcenterChangePassword) {
			// 修改密码
			chagePass();
		} else if (v == layBindingPhoneNumber) {
			// 绑定手机
			boundPhone();
		} else if (v == laySetPayPassword) {
			// 设置支付密码
			setPayPass();
		} else if (v == layBellalioRecharge) {
			// 充流链币
			rechargeBellalio();
		} else if (v == btnToGame) {
			// 返回游戏
			activity.finish();
		} 
	}
 
	private void rechargeBellalio() {
		// A fresh dialog and PayCoinUserEnterView are built on every tap and the field is
		// overwritten, so nothing from an earlier recharge dialog is reused.
		payBalanceUserEnterDialog = new SdkDialog(activity, UtilResources.getStyleId(activity, "ll_dialog_login"));

		PayCoinUserEnterView payCoin = new PayCoinUserEnterView(activity,
				payBalanceUserEnterDialog);
		payBalanceUserEnterDialog.setContentView(payCoin.getMainView());

		// Taps outside the dialog do not dismiss it.
		payBalanceUserEnterDialog.setCanceledOnTouchOutside(false);

		payBalanceUserEnterDialog.show();
		// The width is changed after show(), replacing the width the layout would give, with the
		// value UtilDPI.getInt returns for 400 in this activity.
		layoutParams = payBalanceUserEnterDialog.getWindow().getAttributes();
		layoutParams.width = UtilDPI.getInt(activity, 400);
		payBalanceUserEnterDialog.getWindow().setAttributes(layoutParams);
	}

	private void TradingRecord() {
		tradingRecordDialog = new SdkDialog(activity, UtilResources.getStyleId(
				activity, "ll_full_screen_dialog"));

		TradingRecordView trade = new TradingRecordView(activity,
				tradingRecordDialog);
		tradingRecordDialog.setContentView(trade.getMainView());

		tradingRecordDialog.show();
	}

	private void setPayPass() {
		// With a bound phone, the user first verifies that phone and SDKActivity is told to go on
		// to the pay-password step. Without one, boundPhone opens plain phone binding, with no
		// next step toward the pay password.
		if (isPhoneBound) {
			// 如果绑定好了手机，则直接设置支付密码
			Intent intent = new Intent(activity, SDKActivity.class);
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_CHECK_PHONE);
			intent.putExtra(SdkPosition.KEY_POSITION_STRING, "验证手机号码");
			intent.putExtra(SdkPosition.KEY_POSITION_NEXT, SdkPosition.POSITION_SET_PAY_PASS);
			activity.startActivity(intent);
		} else {
			// 如果没绑定，先绑定手机，再设置支付密码
			boundPhone();
		}
	}

	// 修改密码
	private void chagePass() {
		Intent intent = new Intent(activity, SDKActivity.class);

		// Either recovery route lets the user pick how to authenticate; with neither, the old
		// login password is checked instead. Both routes end at the change-password step.
		if (isPhoneBound || isQueationSet) {
			// 已经绑定手机或设置密保问题
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_SELECT_ANTH_METHOD);
		} else {
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_CHECK_PASSWORD);
		}

		intent.putExtra(SdkPosition.KEY_POSITION_STRING, "修改登录密码");

		intent.putExtra(SdkPosition.KEY_POSITION_NEXT, SdkPosition.POSITION_CHANGE_PASSWORD);

		activity.startActivity(intent);
	}

	// 绑定手机号码
	private void boundPhone() {
		Intent intent = new Intent(activity, SDKActivity.class);

		// A bound phone is verified before it is replaced, so the binding step is set as the next
		// position; an unbound account goes straight to binding and needs no next step.
		if (isPhoneBound) {
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_CHECK_PHONE);
			intent.putExtra(SdkPosition.KEY_POSITION_STRING, "更换手机号码");
			intent.putExtra(SdkPosition.KEY_POSITION_NEXT, SdkPosition.POSITION_BINDING_PHONE);
		} else {
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_BINDING_PHONE);
			intent.putExtra(SdkPosition.KEY_POSITION_STRING, "手机号码绑定");
		}

		activity.startActivity(intent);
	}

	// 根据手机和密保的绑定状态选择设置或修改密保问题的页面
	private void securityQuestion() {
		Intent intent = new Intent(activity, SDKActivity.class);

		if (isQueationSet && isPhoneBound) {
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_SELECT_ANTH_METHOD);
			intent.putExtra(SdkPosition.KEY_POSITION_STRING, "修改密保问题");
		} else if (!isPhoneBound && isQueationSet) {
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_CHECK_SECURITYQUESTION);
			intent.putExtra(SdkPosition.KEY_POSITION_STRING, "修改密保问题");
		} else if (isPhoneBound && !isQueationSet) {
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_CHECK_PHONE);
			intent.putExtra(SdkPosition.KEY_POSITION_STRING, "设置密保问题");
		} else {
			intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_SECURITYQUESTION_SET);
			intent.putExtra(SdkPosition.KEY_POSITION_STRING, "设置密保问题");
		}

		intent.putExtra(SdkPosition.KEY_POSITION_NEXT, SdkPosition.POSITION_SECURITYQUESTION_SET);

		activity.startActivity(intent);
	}

	private void getData() {
		// With no logged-in user, the page stays at its layout defaults and the static flags keep
		// their earlier values.
		String userid = Utils.getInstance().getLoginUserid(activity);

		if (userid == null) {
			Utils.getInstance().toast(activity, "没有登录");
			return;
		}

		RequestParams params = new RequestParams();

		// The app id, key and secret are read from metadata through UtilMataData and sent
		// alongside the user id.
		params.put("appid", UtilMataData.getUtilMataData()
				.getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData()
				.getMetaDataAppkey(activity));
		params.put("appsecret", UtilMataData.getUtilMataData()
				.getMetaDataPrivatekey(activity));

		params.put("userid", userid);

		// Shown before posting, so it covers the whole request.
		Utils.getInstance().showProgress(activity, "正在努力加载...");

		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_GET_USER_INFO, params,
				new SdkAsyncHttpResponseHandler(activity) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// The body is decoded before the status check, so the map is refreshed
						// even for a non-200 reply, but the views are updated only on 200.
						userDataMap = (Map<String, Object>) jsonObjectCoder.decode(new String(
								response), null);

						if (statusCode == 200) {
							// The coin value's string form must be a plain integer, for example
							// "1234", or parseInt throws; a missing coin key throws on toString.
							int coin = Integer.parseInt(userDataMap.get("coin")
									.toString());

							txtAccountBalance.setText(String.valueOf(coin));

							// The suffix shows coins divided by 100 with at least one decimal; for
							// example, 1234 gives "(12.34元)" and 500 gives "(5.0元)".
							txtMoneySuffix.setText("("
									+ String.valueOf(Math.round(coin) / 100.0)
									+ "元)");

							txtUserName.setText(userDataMap.get("account")
									.toString());

							txtLastSignTime.setText(userDataMap.get("date")
									.toString());

							// A phone counts as bound only when the field is present and exactly
							// 11 characters long; any other length, such as an empty string,
							// clears the flag. Label and flag are set together, so updateView
							// later shows the same state.
							if (userDataMap.get("phone") != null
									&& userDataMap.get("phone").toString()
											.length() == 11) {
								txtPhoneBound.setText("已绑定");
								isPhoneBound = true;
							} else {
								txtPhoneBound.setText("未绑定");
								isPhoneBound = false;
							}

							// Likewise, the pay password counts as set only when the stored
							// value's string is exactly 48 characters long; otherwise the flag is
							// cleared.
							if (userDataMap.get("pay_pass") != null
									&& userDataMap.get("pay_pass").toString()
											.length() == 48) {
								txtPayPasswordSet.setText("已设置");
								isPayPassSet = true;
							} else {
								txtPayPasswordSet.setText("未设置");
								isPayPassSet = false;
							}
						}
					}
				});
	}
}
