/*
 * Sends a one-off game activation request to the user server. getInstance stores the context that
 * the request reads from. doGameActivation runs only when a network connection is present. It
 * gathers app id, key, private key and channel from the manifest meta-data, adds the device id,
 * and posts them to USER_ACTIVATION.
 */
package com.cd.ll.game.common.task;

import android.content.Context;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestUserClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.util.CommonUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class GameCommonHttpTask {

	private static GameCommonHttpTask instance;
	private static Context context;
	/**
	 * Becomes true once the activation request completes, whether it succeeds or fails, so it
	 * marks that a response came back, not that activation was accepted; it stays false if no
	 * network was present.
	 */
	public static boolean gameActivation = false;

	private GameCommonHttpTask(Context context) {
	}

	public static synchronized GameCommonHttpTask getInstance(Context context) {
		if (null == instance) {
			instance = new GameCommonHttpTask(context);
		}
		// Each call replaces the static context, so doGameActivation uses the context from the
		// most recent getInstance call.
		GameCommonHttpTask.context = context;
		return instance;
	}
	
	/**激活游戏 
	 * @param isTest,是否测试
	 */
	public void doGameActivation(boolean isTest){
		// With no connected network no request is sent and no retry is scheduled.
		if(CommonUtils.getInstance().hasConnectedNetwork(context)){
			String appId = UtilMataData.getUtilMataData().getMetaDataAppid(context);
			String appKey = UtilMataData.getUtilMataData().getMetaDataAppkey(context);
			String appsecret = UtilMataData.getUtilMataData().getMetaDataPrivatekey(context);
			String deviceId = CommonUtils.getInstance().getDeviceId(context);
			String channel = UtilMataData.getUtilMataData().getMetaDataChannel(context);
			RequestParams rp = new RequestParams();
			rp.put("appid", appId);
			rp.put("appkey", appKey);
			rp.put("appsecret", appsecret);
			rp.put("deviceid", deviceId);
			rp.put("channel", channel);
			TwitterRestUserClient.post(isTest,SdkUrl.USER_ACTIVATION,rp,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					gameActivation = true;
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					gameActivation = true;
				}
			});
		}
	}
}
