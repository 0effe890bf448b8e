/*
 * Reads four values from the application's manifest meta-data and caches them in a lazily created
 * singleton. Each getter loads the whole map on its first use and then answers from the cache. The
 * manifest keys with the 6LOPENSDK_ prefix are stored under the short names APPID, APPKEY,
 * PRIVATEKEY and CHANNEL.
 */
package com.cd.ll.game.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取AndroidMainfest.xml meta-data
 */
public class UtilMataData {
	private static UtilMataData utilMataData;
	/**
	 * Cache of the four values; once non-null it is never reloaded, even if it is empty or partly
	 * filled.
	 */
	private Map<String, String> metaData;

	public static synchronized UtilMataData getUtilMataData() {
		if (null == utilMataData) {
			utilMataData = new UtilMataData();
		}
		return utilMataData;
	}

	public String getMetaDataAppid(Context context) {
		if (null == metaData) {
			metaData = getMetaDataMap(context);
		}
		// Returns null when the manifest had no meta-data bundle or the package lookup failed,
		// because the cached map is then empty.
		return metaData.get("APPID");
	}
	
	public String getMetaDataAppkey(Context context) {
		if (null == metaData) {
			metaData = getMetaDataMap(context);
		}
		return metaData.get("APPKEY");
	}
	
	public String getMetaDataPrivatekey(Context context) {
		if (null == metaData) {
			metaData = getMetaDataMap(context);
		}
		return metaData.get("PRIVATEKEY");
	}
	
	public String getMetaDataChannel(Context context) {
		if (null == metaData) {
			metaData = getMetaDataMap(context);
		}
		return metaData.get("CHANNEL");
	}

	private Map<String, String> getMetaDataMap(Context context) {
		Bundle metaData = null;
		// The field is assigned before the lookup, so a failed lookup still leaves an empty map
		// cached and no later call retries.
		this.metaData = new HashMap<String, String>();
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			metaData = appInfo.metaData;
			
			if(null != metaData){
				// The local Bundle shadows the field, so this.metaData is needed; a missing key
				// makes get return null, and toString then throws a NullPointerException that the
				// catch does not handle.
				this.metaData.put("APPID", metaData.get("6LOPENSDK_APPID").toString());
				this.metaData.put("APPKEY", metaData.get("6LOPENSDK_APPKEY").toString());
				this.metaData.put("PRIVATEKEY", metaData.get("6LOPENSDK_PRIVATEKEY").toString());
				this.metaData.put("CHANNEL", metaData.get("6LOPENSDK_CHANNEL").toString());
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return this.metaData;
	}

}
