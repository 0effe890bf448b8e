/*
 * Base for SDK request handlers. It closes the shared progress dialog when a success or failure
 * reply arrives, before the subclass callback runs, and by default answers a failure with a
 * network-error toast. Subclasses implement onSuccess.
 */
package com.bellalio.game.sdk.view.task;

import android.content.Context;
import android.os.Message;

import com.bellalio.game.sdk.util.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * SDK 请求的应答处理：应答到达时先关闭请求前显示的进度框，再交给 onSuccess；失败时提示用户。
 * 子类的匿名类体会直接用外部类的成员名，所以这里只声明 private 字段。
 */
public abstract class SdkAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	private Context mContext;

	public SdkAsyncHttpResponseHandler(Context context) {
		this.mContext = context;
	}

	/**
	 * 在回调线程上、onSuccess/onFailure 之前关闭进度框，这样 onSuccess 里为下一个请求显示的进度框不会被关掉。
	 */
	@Override
	protected void handleMessage(Message msg) {
		// Other message kinds, such as start or progress, pass through without closing the dialog.
		if (msg.what == SUCCESS_MESSAGE || msg.what == FAILURE_MESSAGE) {
			Utils.getInstance().dissmissProgress();
		}
		super.handleMessage(msg);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
			Throwable error) {
		// Subclasses that override onFailure call super to keep this toast.
		Utils.getInstance().toast(mContext, "网络连接失败，请稍后重试");
	}
}
