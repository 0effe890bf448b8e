/*
 * Sends asynchronous GET and POST requests to the user server with one shared client and an
 * 8-second timeout. getAbsoluteUrl joins USER_DOMAIN_TEST or USER_DOMAIN with the given path, so
 * USER_ACTIVATION in test mode targets the test host on port 8081.
 */
package com.cd.ll.game.common;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class TwitterRestUserClient extends SdkUrl {
	private static AsyncHttpClient client = new AsyncHttpClient();

	static{
		client.setTimeout(8000);
	}
	
	public static void get(boolean istest,String url,RequestParams params,
			AsyncHttpResponseHandler responseHandler){
		client.get(getAbsoluteUrl(istest,url), params, responseHandler);
	}
	
	public static void post(boolean istest,String url,RequestParams params,
			AsyncHttpResponseHandler responseHandler){
		client.post(getAbsoluteUrl(istest,url),params,responseHandler);
	}
	
	private static String getAbsoluteUrl(boolean istest,String relativeUrl){
		String url = "";
		if (istest) {
			System.out.println(SdkUrl.USER_DOMAIN_TEST + relativeUrl);
			url = SdkUrl.USER_DOMAIN_TEST + relativeUrl;
		} else {
			// With istest false, nothing is logged and the stable user domain is used.
			url = SdkUrl.USER_DOMAIN + relativeUrl;
		}
		return url;
	}
}
