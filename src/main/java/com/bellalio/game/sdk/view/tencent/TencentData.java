/*
 * Loads Tencent platform settings from the bundled asset "ten.ini" into public static fields that
 * other classes read directly. TencentLoginMainView.initMSDK copies five of them into the SDK's
 * base info, so getMsdkData has to run before it. Each line is matched by a key substring, and the
 * value is everything after the first '='.
 */
package com.bellalio.game.sdk.view.tencent;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TencentData {
	public static String qqAppId;
	public static String qqAppKey;
	public static String wxAppId;
	public static String msdkKey;
	public static String testFlag;
	public static String msdkEnv;

	public static String offerId;
	public static String paykey;
	public static String LOCAL_ACTION;

	public static void getMsdkData(Context ctx) throws IOException {
		InputStream is = null;
		BufferedReader in = null;
		try {
			is = ctx.getAssets().open("ten.ini");
			in = new BufferedReader(new InputStreamReader(is));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			// The else-if order decides which field a line fills, because the first key it
			// contains wins. For example, "qqAppKey=k1" does not contain "qqAppId", so it reaches
			// the second branch. A line with no '=' gives indexOf -1, so substring(0) stores the
			// whole line. Lines matching no key are skipped, and a later duplicate key overwrites
			// the earlier value.
			for (String temp = in.readLine(); temp != null; temp = in.readLine()) {
				if (temp.contains("qqAppId")) {
					qqAppId = temp.substring(temp.indexOf("=") + 1);
				} else if (temp.contains("qqAppKey")) {
					qqAppKey = temp.substring(temp.indexOf("=") + 1);
				} else if (temp.contains("wxAppId")) {
					wxAppId = temp.substring(temp.indexOf("=") + 1);
				} else if (temp.contains("msdkKey")) {
					msdkKey = temp.substring(temp.indexOf("=") + 1);
				} else if (temp.contains("offerId")) {
					offerId = temp.substring(temp.indexOf("=") + 1);
				}else if (temp.contains("LOCAL_ACTION")) {
					LOCAL_ACTION = temp.substring(temp.indexOf("=") + 1);
				} else if (temp.contains("paykey")) {
					paykey = temp.substring(temp.indexOf("=") + 1);
				} else if (temp.contains("testFlag")) {
					testFlag = temp.substring(temp.indexOf("=") + 1);
				} else if (temp.contains("msdkEnv")) {
					msdkEnv = temp.substring(temp.indexOf("=") + 1);
				}
			}
			in.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the BufferedReader also closes the InputStreamReader and asset stream it
			// wraps.
			if (null != in) {
				in.close();
			}
		}
	}
}
