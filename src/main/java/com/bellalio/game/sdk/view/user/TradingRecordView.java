package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.view.View;

import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.widget.SdkDialog;

/**
 * 类描述：交易记录页面（只有返回）。
 */
public class TradingRecordView {
	private View convertMainView;

	public TradingRecordView(Activity activity, final SdkDialog sdkDialog) {
		convertMainView = View.inflate(activity, UtilResources.getLayoutId(activity, "ll_trading_record"), null);
		convertMainView.findViewById(UtilResources.getId(activity, "ll_trading_record_back"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sdkDialog.dismiss();
					}
				});
	}

	public View getMainView() {
		return convertMainView;
	}
}
