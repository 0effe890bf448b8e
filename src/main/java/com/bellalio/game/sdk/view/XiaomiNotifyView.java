/*
 * Inflates a one-time notice for display inside an SdkDialog, and getMainView returns that layout.
 * Tapping the exit control dismisses the dialog and then closes the InitView it was given.
 */
package com.bellalio.game.sdk.view;

import android.app.Activity;
import android.view.View;

import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.widget.SdkDialog;

/**
 * 类描述：小米手机的一次性提示；关闭时也关闭初始化对话框。
 */
public class XiaomiNotifyView implements View.OnClickListener {
	private SdkDialog sdkDialog;
	private InitView initView;
	private View convertMainView;

	public XiaomiNotifyView(Activity activity, SdkDialog sdkDialog, InitView initView) {
		this.sdkDialog = sdkDialog;
		this.initView = initView;
		convertMainView = View.inflate(activity, UtilResources.getLayoutId(activity, "ll_xiaomi_notify"), null);
		convertMainView.findViewById(UtilResources.getId(activity, "ll_exit")).setOnClickListener(this);
	}

	public View getMainView() {
		return convertMainView;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before initView.close runs.
		sdkDialog.dismiss();
		initView.close();
	}
}
