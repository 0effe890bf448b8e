/*
 * Builds a title-less dialog with one tappable row per question map. Tapping a row posts that
 * question's id and name to the given handler and then closes the dialog.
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

import java.util.List;
import java.util.Map;

/**
 * 类描述：选择密保问题，选中的问题以 Bundle 键 "ID"、"name" 发给 handler。
 */
public class SelectSecurityQuestionDialog extends Dialog {

	public SelectSecurityQuestionDialog(Activity activity, final Handler handler,
			List<Map<String, Object>> questionList) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(UtilResources.getLayoutId(activity, "ll_select_security_question"));
		ViewGroup list = (ViewGroup) findViewById(UtilResources.getId(activity, "ll_content"));
		// 问题列表还没加载时为 null
		if (questionList == null) {
			// With a null list the dialog keeps its empty content container, so no row can post
			// anything.
			return;
		}
		for (Map<String, Object> question : questionList) {
			// 全部问题的列表用 "id"，已设置的问题用 "question_id"
			Object idValue = question.get("id") != null ? question.get("id") : question.get("question_id");
			// If neither key is set, String.valueOf turns the null into the text "null", and that
			// text is what gets sent.
			final String id = String.valueOf(idValue);
			final String name = String.valueOf(question.get("name"));
			// Passing the container as parent with attachToRoot false gives the row that
			// container's layout params without adding it; addView below adds it.
			View row = getLayoutInflater().inflate(
					UtilResources.getLayoutId(activity, "ll_select_security_question_item"), list, false);
			((TextView) row.findViewById(UtilResources.getId(activity, "ll_question"))).setText(name);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// obtainMessage targets this handler, so the Bundle is read in that handler's
					// handleMessage.
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("ID", id);
					bundle.putString("name", name);
					msg.setData(bundle);
					handler.sendMessage(msg);
					dismiss();
				}
			});
			list.addView(row);
		}
	}
}
