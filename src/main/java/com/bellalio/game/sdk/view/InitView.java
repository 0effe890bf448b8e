/*
 * Runs SDK start-up behind a dialog view that is inflated when the object is created. The
 * constructor fills any empty app id, key, private key and channel from manifest meta-data and
 * reports INIT_FAIL for each value still flagged by Utils.isEntity, but it does not stop there: it
 * still starts game activation and posts a channel-status request on the UI thread. A 200 response
 * sets SdkManager.lockCannelStatus, may store a group value, may show a one-time notice dialog,
 * and then reports INIT_SUCC. Any other status reports INIT_FAIL.
 */
package com.bellalio.game.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestUserClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.task.GameCommonHttpTask;
import com.cd.ll.game.common.util.BellalioPreferences;
import com.cd.ll.game.common.util.UtilDPI;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SDKStatusCode;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.UtilSharedPreferences;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.view.task.FetchSdkUrlParams;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.widget.SdkDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 类描述：初始化SDK
 */
public class InitView{
	private Activity activity;
	private View convertMainView;
	private SdkDialog sdkDialog;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Created on the constructor's thread, so the delayed dismiss runs on that thread's looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Set when the one-time notice is scheduled; it stops the success path from dismissing
	 * sdkDialog itself.
	 */
	public boolean isxiaomi = false;

	/**
	 * Construction has side effects: it inflates the layout, then starts the network work in
	 * getData.
	 */
	public InitView(Activity activity, SdkDialog sdkDialog){
		this.activity = activity;
		this.sdkDialog = sdkDialog;
		init();
		getData();
	}

	private void getData(){
		initMetaData(activity);
		// Runs after initMetaData, so only values that were missing in code and also missing from
		// meta-data are reported.
		if(Utils.getInstance().isEntity(SdkManager.appid)){
			SdkManager.callBackListener.callBack(SDKStatusCode.INIT_FAIL, "6LOPENSDK_APPID未设置！");
		}
		if(Utils.getInstance().isEntity(SdkManager.appkey)){
			SdkManager.callBackListener.callBack(SDKStatusCode.INIT_FAIL, "6LOPENSDK_APPKEY未设置！");
		}
		if(Utils.getInstance().isEntity(SdkManager.privateKey)){
			SdkManager.callBackListener.callBack(SDKStatusCode.INIT_FAIL, "6LOPENSDK_PRIVATEKEY未设置！");
		}
		if(Utils.getInstance().isEntity(SdkManager.channel)){
			SdkManager.callBackListener.callBack(SDKStatusCode.INIT_FAIL, "6LOPENSDK_CHANNEL未设置！");
		}
		GameCommonHttpTask.getInstance(activity).doGameActivation(
				SdkManager.DEBUG);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				getGameChannelStatus();
			}
		});
	}

	/**
	 * A value already set on SdkManager wins over meta-data, so these lines only fill in values
	 * that are still flagged.
	 */
	private void initMetaData(Context context){
		if(Utils.getInstance().isEntity(SdkManager.appid)){
			SdkManager.appid = UtilMataData.getUtilMataData().getMetaDataAppid(context);
		}
		if(Utils.getInstance().isEntity(SdkManager.appkey)){
			SdkManager.appkey = UtilMataData.getUtilMataData().getMetaDataAppkey(context);
		}
		if(Utils.getInstance().isEntity(SdkManager.privateKey)){
			SdkManager.privateKey = UtilMataData.getUtilMataData().getMetaDataPrivatekey(context);
		}
		if(Utils.getInstance().isEntity(SdkManager.channel)){
			SdkManager.channel = UtilMataData.getUtilMataData().getMetaDataChannel(context);
		}
	}

	private void init(){
		// Inflated with no parent; the caller places getMainView() into the dialog.
		convertMainView = LayoutInflater.from(activity).inflate(UtilResources.getLayoutId(activity, "ll_init_view"),null);
	}

	public View getMainView() {
		return convertMainView;
	}

	private void getGameChannelStatus(){
		Map<String, String> postMap = new HashMap<String, String>();
		// The channel resolved in initMetaData: one set in code, else the meta-data's.
		postMap.put("channelCode", SdkManager.channel);
		TwitterRestUserClient.post(SdkManager.DEBUG,
				SdkUrl.USER_GAME_CHANNEL, new FetchSdkUrlParams(activity)
				.fetchParams(postMap), new SdkAsyncHttpResponseHandler(
						activity) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (statusCode == 200) {
							@SuppressWarnings("unchecked")
							Map<String, Object> returnEntity = (Map<String, Object>) new JsonObjectCoder()
							.decode(new String(responseBody),
									null);
							// If decoding returns null, lockCannelStatus keeps its previous value
							// for the checks below.
							if (returnEntity != null) {
								if (returnEntity.get("type") != null
										&& returnEntity.get("type").equals("0")) {
									// Type "0" gives status 2; any other or missing type gives
									// status 1, which is the only status that can show the notice.
									SdkManager.lockCannelStatus = 2;
								} else {
									SdkManager.lockCannelStatus = 1;
								}
								if (returnEntity.get("qq_group") != null
										&& !returnEntity.get("qq_group")
										.equals("")) {
									// Stored only when the group field is present and not empty.
									BellalioPreferences
											.getInstance(
													InitView.this.activity)
													.setGameQQGroup(
															returnEntity.get("qq_group")
															.toString());
								}
							}
							if (SdkManager.lockCannelStatus == 1) {
								// Shown only on the matching manufacturer and only if the saved
								// flag says the notice has not yet been shown; showXiaoMiNotify
								// saves that flag.
								if (Build.MANUFACTURER.equals("Xiaomi")) {
									if (!UtilSharedPreferences
											.getInstance(
													InitView.this.activity)
													.getXiaomiNotify()) {
										isxiaomi = true;
										InitView.this.activity.runOnUiThread(new Runnable() {
											public void run() {
												showXiaoMiNotify();
											}
										});
									}
								}
							}
							// When the notice is shown, sdkDialog is not closed here; the notice
							// view receives this InitView instead.
							if (!isxiaomi) {
								close();
							}
							SdkManager.callBackListener.callBack(SDKStatusCode.INIT_SUCC, "初始化成功");
						}else{
							SdkManager.callBackListener.callBack(SDKStatusCode.INIT_FAIL, "初始化失败");
						}
					}});
	}

	/**
	 * Opens a separate 440-wide dialog and marks the notice as shown so later start-ups skip it.
	 */
	private void showXiaoMiNotify(){
		SdkDialog mDialog = new SdkDialog(activity, UtilResources.getStyleId(activity,"ll_dialog_login"));
		XiaomiNotifyView mXiaomiNotifyView = new XiaomiNotifyView(activity,mDialog,this);
		mDialog.setContentView(mXiaomiNotifyView.getMainView());
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		layoutParams = mDialog.getWindow().getAttributes();
		layoutParams.width = UtilDPI.getInt(activity, 440);
		mDialog.getWindow().setAttributes(layoutParams);
		UtilSharedPreferences.getInstance(activity).savaXiaomiNotify(activity);
	}

	private Runnable mRunnable = new Runnable(){
		public void run() {
			sdkDialog.dismiss();
		}
	};

	/**
	 * Dismisses sdkDialog 2000 ms after the call; each call posts another delayed dismiss.
	 */
	public void close(){
		handler.postDelayed(mRunnable, 2000);
	}
}
