/*
 * Builds the notice bar view and, right in the constructor, asks the ad server for the scrolling
 * message of this app's channel. When the reply has status "1" and a message, that text fills the
 * marquee. The close button calls SdkManager, so the code that adds getMainView to a window is
 * also the code that removes it.
 */
package com.bellalio.game.sdk.widget.notify;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestAdClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.view.task.FetchSdkUrlParams;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 类描述：顶部滚动通知，内容来自广告服务器。
 */
public class NotifyView implements View.OnClickListener {
	private Activity activity;
	private View convertMainView;
	private TextView txtNotify;

	public NotifyView(Activity activity) {
		this.activity = activity;
		// With a null root the view is inflated unattached; the caller adds it to a window with
		// its own layout params.
		convertMainView = View.inflate(activity, UtilResources.getLayoutId(activity, "ll_notify_view"), null);
		txtNotify = (TextView) convertMainView.findViewById(UtilResources.getId(activity, "ll_txt_notify"));
		// 跑马灯需要 selected 状态（悬浮窗不获取焦点）
		txtNotify.setSelected(true);
		convertMainView.findViewById(UtilResources.getId(activity, "ll_notify_close")).setOnClickListener(this);
		loadMessage();
	}

	public View getMainView() {
		return convertMainView;
	}

	/** 关闭：由 SdkManager 移除，它同时记下通知已不在显示 */
	@Override
	public void onClick(View v) {
		SdkManager.defaultSDK().hideNotifyMsg();
	}

	private void loadMessage() {
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("channel", UtilMataData.getUtilMataData().getMetaDataChannel(activity));
		// The request is asynchronous, so the view can be shown before its text arrives, and it
		// keeps the layout's text until a successful reply comes.
		TwitterRestAdClient.post(SdkManager.DEBUG, SdkUrl.AD_SDK_MESSAGESCROLL,
				new FetchSdkUrlParams(activity).fetchParams(postMap),
				new SdkAsyncHttpResponseHandler(activity) {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						if (statusCode == 200) {
							Map<String, Object> dataMap = (Map<String, Object>) new JsonObjectCoder()
									.decode(new String(response), null);
							// status is compared as text because the decoder turns every number
							// into a string, so a JSON 1 arrives as "1".
							if ("1".equals(String.valueOf(dataMap.get("status"))) && dataMap.get("message") != null) {
								txtNotify.setText(dataMap.get("message").toString());
							}
						}
					}
				});
	}
}
