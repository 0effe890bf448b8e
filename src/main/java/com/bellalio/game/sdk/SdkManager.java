/*
 * Acts as the single entry point the host game calls for SDK setup, login, payment, overlay
 * windows and activity lifecycle events. State is shared through static fields (the callback
 * listener, the app credentials and lockCannelStatus) and through one instance from defaultSDK().
 * When lockCannelStatus is 1, login and pay open SDKActivity and the overlays are allowed;
 * otherwise login and pay go to the Tencent MSDK views. initSDK should run first, since it stores
 * the listener and starts MSDK. Overlay windows are added to the WindowManager, tracked by flags,
 * hidden in onPause and shown again in onResume.
 */
package com.bellalio.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.cd.ll.game.common.util.UtilDPI;
import com.cd.ll.game.common.util.UtilResources;
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.cd.ll.game.sdk.SDKCallbackListenerNullException;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.InitView;
import com.bellalio.game.sdk.view.task.tencent.TencentUnipay;
import com.bellalio.game.sdk.view.tencent.TencentData;
import com.bellalio.game.sdk.view.tencent.TencentLoginMainView;
import com.bellalio.game.sdk.widget.SdkDialog;
import com.bellalio.game.sdk.widget.floating.FloatingView;
import com.bellalio.game.sdk.widget.notify.NotifyView;
import com.tencent.msdk.api.WGPlatform;

import java.io.IOException;

public class SdkManager {

	/**
	 * Replaced by initSDK and by every login call, and read elsewhere through
	 * getCallbackListener().
	 */
	public static SDKCallBackListener callBackListener;
	public static String appid;
	public static String appkey;
	public static String privateKey;
	public static String channel;
	private static SdkManager sdkManager;
	/**
	 * Selects the flow: 1 routes login and pay to SDKActivity and enables the overlays, 2 makes
	 * onDestroy log out of MSDK, and the default 0 does neither.
	 */
	public static int lockCannelStatus = 0;
	/**
	 * Starts as true and is overwritten by initSDK before its listener check.
	 */
	public static boolean DEBUG = true;
	private Activity activity;

	/** 悬浮窗口 */
	private boolean isShowingFloatingView;
	private FloatingView floatingView;
	/** 通讯消息 */
	private NotifyView notifyMsgView;
	private boolean isShowingNitifyMsg;
	/**
	 * Both start at 1, and onResume treats 1 as "no position saved", so the message is restored
	 * only when neither coordinate is 1.
	 */
	private int notifyMsgToX = 1, notifyMsgToY = 1;
	private WindowManager windowManager;
	/**
	 * params is shared by both overlays and holds whichever was built last; layoutParams is used
	 * only by showTencentLogin.
	 */
	private LayoutParams params, layoutParams;

	/**
	 * Lazily creates one shared instance; synchronized so that concurrent first calls do not each
	 * build one.
	 */
	public static synchronized SdkManager defaultSDK() {

		if (sdkManager == null) {
			sdkManager = new SdkManager();
		}
		return sdkManager;
	}

	public static SDKCallBackListener getCallbackListener() {
		return callBackListener;
	}

	/**
	 * 初始化SDK，并设置回调监听器.
	 * 
	 * @param activity
	 *            当前主界面
	 * @param listener
	 *            回调监听器
	 * @throws SDKCallbackListenerNullException
	 */
	public void initSDK(final Activity activity, boolean debug,
			SDKCallBackListener listener) throws SDKCallbackListenerNullException {
		// Set before the listener check, so it changes even when this call then throws.
		DEBUG = debug;
		if (listener == null) {
			throw new SDKCallbackListenerNullException("回调侦听器（listener）为空");
		}
		// A null activity reports INIT_FAIL through the listener and returns before any state is
		// stored.
		if (activity == null) {
			listener.callBack(SDKStatusCode.INIT_FAIL, "Context 上下文不存在");
			return;
		}
		
		// If reading the MSDK data throws IOException, the trace is printed and setup goes on.
		try {
			TencentData.getMsdkData(activity);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		this.activity = activity;
		SdkManager.callBackListener = listener;
		// 初始化腾讯MSDK
		new TencentLoginMainView().initMSDK(activity);
		
		windowManager = (WindowManager) activity.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// The dialog is built on the UI thread so initSDK can be called from any thread, and it
		// cannot be closed by back or an outside touch.
		activity.runOnUiThread(new Runnable() {

			public void run() {
				SdkDialog dialog = new SdkDialog(activity, UtilResources.getStyleId(activity, "ll_full_screen_dialog"));
				InitView view = new InitView(activity, dialog);
				dialog.setContentView(view.getMainView());
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	public void login(Activity activity, SDKCallBackListener listener) throws SDKCallbackListenerNullException {
		this.activity = activity;
		// The listener is stored before its null check, so a null argument clears the stored
		// listener and then throws.
		callBackListener = listener;
		if (callBackListener == null) {
			throw new SDKCallbackListenerNullException("登录回调侦听器（listener）为空！");
		}
		// If isEntity reports true for any of the four credential fields, the listener gets
		// INIT_FAIL and no login screen opens.
		if (Utils.getInstance().isEntity(appid)
				|| Utils.getInstance().isEntity(appkey)
				|| Utils.getInstance().isEntity(privateKey)
				|| Utils.getInstance().isEntity(channel)) {
			callBackListener.callBack(SDKStatusCode.INIT_FAIL, "未初始化SDK！");
		} else {
			if (lockCannelStatus == 1) {
				Intent intent = new Intent(this.activity, SDKActivity.class);
				intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_LOGIN);
				this.activity.startActivity(intent);
			} else {
				this.activity.runOnUiThread(new Runnable() {

					public void run() {
						showTencentLogin();
					}
				});
			}
		}
	}

	/**
	 * Checks run in order: null listener throws; then null activity, no network and not logged in
	 * each report PAY_ERROR and stop.
	 */
	public void pay(final Activity activity, final float money,
			final String productName, final String serverId,
			final String roleId, final String roleName, final String extInfo,
			final SDKCallBackListener callBackListener)
			throws SDKCallbackListenerNullException {
		if (callBackListener == null) {
			throw new SDKCallbackListenerNullException("回调侦听器（listener）为空");
		}

		if (activity == null) {
			callBackListener.callBack(SDKStatusCode.PAY_ERROR,
					"Context 上下文不存在");
		} else {
			this.activity = activity;
			if (!Utils.getInstance().checkNet(activity)) {
				if (callBackListener != null) {
					callBackListener.callBack(SDKStatusCode.PAY_ERROR, "网络不可用");
				}
			} else if (!Utils.getInstance().isLogin(activity)) {
				Utils.getInstance().toast(activity, "您还没有登录...");
				if (callBackListener != null) {
					callBackListener.callBack(SDKStatusCode.PAY_ERROR, "玩家未登录");
				}
			} else {
				// Stored on SDKActivity so either payment path reports back to this listener.
				SDKActivity.sdkCallBackListener = callBackListener;
				if (lockCannelStatus == 1) {
					Intent intent = new Intent(this.activity,
							SDKActivity.class);
					intent.putExtra(SdkPosition.KEY_POSITION, SdkPosition.POSITION_PAY_MAIN);
					intent.putExtra("KEY_MONEY", money);
					intent.putExtra("KEY_PRDUCTNAME", productName);
					intent.putExtra("KEY_EXTINFO", extInfo);
					intent.putExtra("KEY_SERVERID", serverId);
					intent.putExtra("KEY_ROLEID", roleId);
					intent.putExtra("KEY_ROLENAME", roleName);
					this.activity.startActivity(intent);
				} else {
					// The Tencent path reads the activity through the static singleton, and
					// productName is not passed on.
					activity.runOnUiThread(new Runnable() {

						public void run() {
							TencentUnipay tencentPay = new TencentUnipay(
									sdkManager.activity,
									SDKActivity.sdkCallBackListener);
							tencentPay.pay(money, serverId, roleId, roleName,
									extInfo);
						}
					});
				}
				// Runs after either payment path has been dispatched, without waiting for the
				// payment result.
				hideFloatingButton();
			}
		}
	}

	/** 显示悬浮窗口 */
	public void showFloatingButton(Activity activity) {
		this.activity = activity;
		if (!isShowingFloatingView) {
			if (Utils.getInstance().isLogin(activity)) {
				// With any other status this method does nothing, and the flag stays false.
				if (lockCannelStatus == 1) {
					if (windowManager == null) {
						windowManager = (WindowManager) activity
								.getApplicationContext().getSystemService(
										Context.WINDOW_SERVICE);
					}
					// 得到LayoutParams
					params = new LayoutParams();
					params.type = LayoutParams.TYPE_PHONE; // 系统提示类型,重要
					params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
							| LayoutParams.FLAG_NOT_TOUCH_MODAL;
					params.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角，便于调整坐标
					params.format = PixelFormat.RGBA_8888;
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					params.x = 0;
					// The button starts at the left edge (x = 0), halfway down the screen; in
					// portrait at a height of 1920, y is 960. Any other orientation value uses
					// half the screen width.
					if (Utils.getInstance().getScreenOrientation(
							this.activity) == 1) {// 竖屏
						params.y = UtilDPI.getScreenHeight(this.activity) / 2;
					} else {// 横屏
						params.y = UtilDPI.getScreenWidth(this.activity) / 2;
					}
					// 创建View
					floatingView = new FloatingView(this.activity, params);
					// The view is added before the flag is set, so a second call returns early
					// only after the add succeeds.
					windowManager.addView(floatingView, params);
					// 更新windowManager
					windowManager.updateViewLayout(floatingView, params);
					isShowingFloatingView = true;
				}
			}
		}
	}

	/** 隐藏悬浮窗口 */
	public void hideFloatingButton() {
		// The flag is cleared only when a WindowManager exists, so with no manager a later call
		// still sees the button as shown.
		if (isShowingFloatingView) {
			if (windowManager != null) {
				windowManager.removeView(floatingView);
				isShowingFloatingView = false;
			}
		}
	}

	/** 显示通讯消息 */
	public void showNotifyMsg(Activity activity, int toX, int toY) {
		// The coordinates are saved only when the message is actually shown, so onResume puts it
		// back where it last appeared.
		if (!isShowingNitifyMsg) {
			if (Utils.getInstance().isLogin(activity)) {
				if (lockCannelStatus == 1) {
					/** 当前游戏软件 */
					this.activity = activity;
					// 存入x,y坐标
					notifyMsgToX = toX;
					notifyMsgToY = toY;
					// 布局参数设置
					if (windowManager == null) {
						windowManager = (WindowManager) activity
								.getApplicationContext().getSystemService(
										Context.WINDOW_SERVICE);
					}
					params = new LayoutParams();
					params.type = LayoutParams.TYPE_PHONE;
					params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
							| LayoutParams.FLAG_NOT_TOUCH_MODAL;
					params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;; // 调整悬浮窗口至顶部居中
					params.format = PixelFormat.RGBA_8888;
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					// 设置x、y初始值，相对于gravity
					params.x = UtilDPI.getInt(activity, toX);
					params.y = UtilDPI.getInt(activity, toY);
					// 创建view
					notifyMsgView = new NotifyView(this.activity);
					windowManager.addView(notifyMsgView.getMainView(), params);
					// 更新windowManager
					windowManager.updateViewLayout(
							notifyMsgView.getMainView(), params);
					isShowingNitifyMsg = true;
				}
			}
		}
	}

	/** 隐藏通讯消息 */
	public void hideNotifyMsg() {
		if (isShowingNitifyMsg) {
			if (windowManager != null) {
				windowManager.removeView(notifyMsgView.getMainView());
				isShowingNitifyMsg = false;
			}
		}
	}

	/** 显示游戏中心腾讯登录方式选择界面 */
	private void showTencentLogin() {
		// Relies on the singleton from defaultSDK() already holding an activity, because it reads
		// sdkManager.activity and not this.
		SdkDialog sdkDialog = new SdkDialog(sdkManager.activity,
				UtilResources.getStyleId(sdkManager.activity, "ll_dialog_login_tencent"));
		TencentLoginMainView view = new TencentLoginMainView(
				sdkManager.activity, sdkDialog);
		sdkDialog.setContentView(view.getMainView());
		sdkDialog.setCanceledOnTouchOutside(false);
		sdkDialog.show();
		// Window返回一个Attributes对象
		layoutParams = sdkDialog.getWindow().getAttributes();
		// 布局宽度
		layoutParams.width = UtilDPI.getInt(sdkManager.activity, 480);
		// 设置参数
		sdkDialog.getWindow().setAttributes(layoutParams);
	}

	/**
	 * Overlays are removed only when the status is 1; MSDK is always told about the pause.
	 */
	public void onPause(Activity activity) {
		if (isShowingFloatingView) {
			if (lockCannelStatus == 1) {
				hideFloatingButton();
			}
		}
		if (isShowingNitifyMsg) {
			if (lockCannelStatus == 1) {
				hideNotifyMsg();
			}
		}
		WGPlatform.onPause();
	}

	public void onResume(Activity activity) {
		if (!isShowingFloatingView) {
			if (lockCannelStatus == 1) {
				if (Utils.getInstance().isLogin(activity)) {
					showFloatingButton(activity);
				}
			}
		}
		if (!isShowingNitifyMsg) {
			if (lockCannelStatus == 1) {
				if (Utils.getInstance().isLogin(activity)) {
					// A saved position such as (120, 1) is not restored, because both coordinates
					// must differ from 1.
					if (notifyMsgToX != 1 && notifyMsgToY != 1)
						showNotifyMsg(activity, notifyMsgToX, notifyMsgToY);
				}
			}
		}
		WGPlatform.onResume();
	}

	public void onRestart(Activity activity) {
		WGPlatform.onRestart();
	}

	public void onStop(Activity activity) {
		WGPlatform.onStop();
	}

	public void onDestroy(Activity activity) {
		// Saved login data is cleared on exit, so the player must log in again next time.
		if (Utils.getInstance().isLogin(activity)) {
			UtilSharedPreferences util = UtilSharedPreferences
					.getInstance(activity);
			util.cleanUserLogin(activity);
		}
		if (lockCannelStatus == 2) {
			WGPlatform.WGLogout();
			WGPlatform.onDestory(activity);
		}
		// The toast is shown whether or not a player was logged in.
		Utils.getInstance().toast(activity, "退出登录");
	}

	public void onNewIntent(Activity activity, Intent intent) {
		// Hands the new intent to MSDK so it can finish any pending callback.
		WGPlatform.handleCallback(intent);
	}
}
