/*
 * Holds one empty View built from the activity and hands it out through getMainView.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.view.View;

import com.bellalio.game.sdk.widget.SdkDialog;

/**
 * 类描述：交易记录页面（没有调用者打开它，只是一个空视图）。
 */
public class TradingRecordView {
	private View convertMainView;

	public TradingRecordView(Activity activity, SdkDialog sdkDialog) {
		convertMainView = new View(activity);
	}

	public View getMainView() {
		return convertMainView;
	}
}
