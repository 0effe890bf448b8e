/*
 * Builds request parameters from a string map and adds the app id, key and secret read from the
 * manifest meta-data for the stored context. Caller entries with those three names are replaced.
 */
package com.bellalio.game.sdk.view.task;

import android.content.Context;

import com.cd.ll.game.common.UtilMataData;
import com.loopj.android.http.RequestParams;

import java.util.Map;

/**
 * 请求参数：传入的各项加上 meta-data 中的 appid、appkey、appsecret。
 */
public class FetchSdkUrlParams {

	private Context mContext;

	public FetchSdkUrlParams(Context context) {
		this.mContext = context;
	}

	public RequestParams fetchParams(Map<String, String> map) {
		RequestParams params = new RequestParams(map);
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(mContext));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(mContext));
		params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(mContext));
		return params;
	}
}
