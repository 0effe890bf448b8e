/*
 * Finishes the given activity once the dialog it is attached to is dismissed, by any route, so
 * closing the dialog also leaves its host screen.
 */
package com.bellalio.game.sdk.widget.listener;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 对话框关闭时结束承载它的 Activity。
 */
public class DialogDismissListener implements DialogInterface.OnDismissListener {

	private Activity mActivity;

	public DialogDismissListener(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mActivity.finish();
	}
}
