/*
 * Dialog that only passes its context and theme resource id on to the platform Dialog.
 */
package com.bellalio.game.sdk.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * SDK 界面所用的对话框，主题由调用方按名称取得。
 */
public class SdkDialog extends Dialog {

	public SdkDialog(Context context, int theme) {
		super(context, theme);
	}
}
