/*
 * Shows the accounts saved in shared preferences as rows of a title-less dialog, in the order
 * getAccounts returns them. Tapping a row posts that account to the handler and dismisses the
 * dialog.
 */
package com.bellalio.game.sdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.util.UtilSharedPreferences;

/**
 * 类描述：选择保存过的账号，选中的账号以 Bundle 键 "account" 发给 handler。
 */
public class SelectUserDialog extends Dialog {

	public SelectUserDialog(Activity activity, final Handler handler) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(UtilResources.getLayoutId(activity, "ll_select_account"));
		ViewGroup list = (ViewGroup) findViewById(UtilResources.getId(activity, "ll_content"));
		// With no saved accounts the loop adds nothing and the dialog shows an empty list.
		for (final String account : UtilSharedPreferences.getInstance(activity).getAccounts()) {
			View row = getLayoutInflater().inflate(
					UtilResources.getLayoutId(activity, "ll_select_account_item"), list, false);
			((TextView) row.findViewById(UtilResources.getId(activity, "ll_account"))).setText(account);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					// Each row's listener captures its own final account, so the Bundle carries
					// the name of the row that was tapped.
					bundle.putString("account", account);
					msg.setData(bundle);
					handler.sendMessage(msg);
					dismiss();
				}
			});
			list.addView(row);
		}
	}
}
