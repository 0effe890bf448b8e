/*
 * Verifies the answer to the account's security question, then opens SDKActivity on the screen
 * given by nextPosition. Construction fills the labels and hint, then getMySecurityQuestion loads
 * the user's questions and shows the first one; only after that can the selector open a dialog
 * over the list. The chosen question's id is kept as the tag of the question field: it is set on
 * load and replaced by SelectHandler when the dialog reports a choice. checkQuestion validates the
 * answer locally and sends the id and answer; on a success status doNext starts the next screen
 * and closes this one.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestUserClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.widget.SelectSecurityQuestionDialog;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 
 * 验证密保界面
 * 
 */
public class CheckSecurityQuestionView extends SdkLinearLayoutView implements View.OnClickListener {
	private TextView txtQuestionLabel;
	private EditText edtQuestion;
	private LinearLayout laySelectQuestion;
	private TextView txtAnswerLabel;
	private EditText edtAnswer;
	private TextView txtSecurityNotice;
	/**
	 * Created in initView as a SelectHandler and passed to the selection dialog, which reports the
	 * picked question through it.
	 */
	private Handler handler;
	private Button btnSetOk;
	private String TAG = "=SecurityQuestionView=";
	// 下一页面的id
	private int nextPosition;
	private String title;
	// 问题列表
	private List<Map<String, Object>> questionList;

	/**
	 * Unlike the password and phone views, this constructor takes nextPosition before title. The
	 * question request is sent only after initViewData has set the labels and hint.
	 */
	public CheckSecurityQuestionView(Activity activity, int nextPosition, String title) {
		super(activity);
		this.nextPosition = nextPosition;
		this.title=title;
		initViewData();
		getMySecurityQuestion();
	}

	@Override
	public View setContentView() {
		return LayoutInflater.from(activity).inflate(UtilResources.getLayoutId(activity, "ll_security_question"), null);
	}

	@Override
	public void initView() {
		// 密保问题
		txtQuestionLabel = (TextView) convertView.findViewById(UtilResources.getId(activity, "ll_question_label"));
		edtQuestion = (EditText) convertView.findViewById(UtilResources.getId(activity, "ll_question_edittext"));
		laySelectQuestion = (LinearLayout) convertView.findViewById(UtilResources.getId(activity, "ll_select_question"));
		// 密保答案
		txtAnswerLabel = (TextView) convertView.findViewById(UtilResources.getId(activity, "ll_answer_label"));
		edtAnswer = (EditText) convertView.findViewById(UtilResources.getId(activity, "ll_answer"));
		txtSecurityNotice = (TextView) convertView.findViewById(UtilResources.getId(activity, "ll_security_notice_text"));
		btnSetOk = (Button) convertView.findViewById(UtilResources.getId(activity, "ll_set_ok"));
		btnSetOk.setOnClickListener(this);
		handler = new SelectHandler();
	}

	@Override
	public View.OnClickListener layBackListener() {
		return this;
	}

	private void initViewData() {
		txtHead.setText("验证密保问题");
		txtQuestionLabel.setText("现在已绑定的密保问题:");
		txtAnswerLabel.setText("现在已绑定的密保答案:");
		// A hint is chosen for three targets, but the notice is made visible whatever nextPosition
		// is, so other targets show the layout's own text.
		if (nextPosition == SdkPosition.POSITION_SECURITYQUESTION_SET) {
			txtSecurityNotice.setText("注:验证成功后可绑定新密保问题");
		} else if (nextPosition == SdkPosition.POSITION_BINDING_PHONE) {
			txtSecurityNotice.setText("注:验证成功后可绑定手机号码");
		} else if (nextPosition == SdkPosition.POSITION_CHANGE_PASSWORD) {
			txtSecurityNotice.setText("注:验证成功后可设置登录密码");
		}
		txtSecurityNotice.setVisibility(View.VISIBLE);
		btnSetOk.setText("验证密保");
	}

	@Override
	public void onClick(View v) {
		// laySelectQuestion gets this listener only after a non-empty question list arrives, so
		// this branch never builds the dialog from a null or empty list.
		if (v == laySelectQuestion) {
			new SelectSecurityQuestionDialog(activity, handler, questionList).show();
		} else if (v == layBack) {
			activity.finish();
		} else if (v == btnSetOk) {
			checkQuestion();
		}
	}

	// 获取用户已设置过的密保问题
	private void getMySecurityQuestion() {
		// Without a login id nothing is requested, the list stays null and the selector never
		// becomes clickable.
		String userid = Utils.getInstance().getLoginUserid(activity);
		if (userid == null) {
			Utils.getInstance().toast(activity, "没有登录");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
		params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
		params.put("userid", userid);
		Utils.getInstance().showProgress(activity, "正在加载数据");
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_GET_MY_QUESTION, params, new SdkAsyncHttpResponseHandler(activity) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i(CheckSecurityQuestionView.this.TAG, new String(responseBody));
				Map<String, Object> dataMap = (Map<String, Object>) CheckSecurityQuestionView.this.jsonObjectCoder.decode(new String(responseBody), null);
				Log.i(CheckSecurityQuestionView.this.TAG, dataMap.toString());
				if (statusCode == 200) {
					questionList = (List<Map<String, Object>>) dataMap.get("question");
					// A missing or empty list shows the server's msg if there is one, else a
					// default text. The question field is then left without a tag, so
					// checkQuestion asks the user to pick a question.
					if (questionList == null || questionList.isEmpty()) {
						Utils.getInstance().toast(CheckSecurityQuestionView.this.activity, dataMap.get("msg") != null ? dataMap.get("msg").toString() : "没有设置密保问题");
						return;
					}
					// The first entry becomes the default choice: its name is shown and its
					// question_id is stored as the tag that checkQuestion sends.
					edtQuestion.setText(questionList.get(0).get("name").toString());
					edtQuestion.setTag(questionList.get(0).get("question_id").toString());
					laySelectQuestion.setOnClickListener(CheckSecurityQuestionView.this);
				}
			}
		});
	}

	// 验证密保问题和答案
	private void checkQuestion() {
		String userid = Utils.getInstance().getLoginUserid(activity);
		// 问题未加载或未选择时没有tag
		Object questionTag = edtQuestion.getTag();
		// A null tag becomes a null id, which TextUtils.isEmpty treats the same as an empty one
		// below.
		String questionId = questionTag == null ? null : questionTag.toString();
		String answer = edtAnswer.getText().toString();
		// Checks stop at the first failure, in this order: login, question, empty answer, then a
		// length of 2 to 16 inclusive. So "a" is rejected, "ab" passes and a 17-character answer
		// is rejected.
		if (userid == null) {
			Utils.getInstance().toast(activity, "没有登录");
			return;
		} else if (TextUtils.isEmpty(questionId)) {
			Utils.getInstance().toast(activity, "请选择密保问题");
			return;
		} else if (TextUtils.isEmpty(answer)) {
			Utils.getInstance().toast(activity, "密保答案不能为空");
			return;
		} else if (!(answer.length() >= 2 && answer.length() <= 16)) {
			Utils.getInstance().toast(activity, "密保答案长度必须在2-16位之间");
			return;
		}
		// The progress appears only after every local check has passed, before the parameters are
		// built.
		Utils.getInstance().showProgress(activity, "正在设置密保");
		RequestParams params = new RequestParams();
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
		params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
		params.put("userid", userid);
		params.put("questionId", questionId);
		params.put("answer", answer);
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_CHECK_QUESTION, params, new SdkAsyncHttpResponseHandler(activity) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i(CheckSecurityQuestionView.this.TAG, new String(responseBody));
				Map<String, Object> dataMap = (Map<String, Object>) CheckSecurityQuestionView.this.jsonObjectCoder.decode(new String(responseBody), null);
				// Unlike the other requests in these views, a non-200 reply here shows a generic
				// retry message instead of being ignored.
				if (statusCode == 200) {
					int status = Integer.parseInt(dataMap.get("status").toString());
					if (status == 1) {
						doNext();
					} else {
						Utils.getInstance().toast(CheckSecurityQuestionView.this.activity, dataMap.get("msg").toString());
					}
				} else {
					Utils.getInstance().toast(CheckSecurityQuestionView.this.activity, "验证失败，请稍后重试");
				}
			}
		});
	}

	private void doNext() {
		Intent intent = new Intent(activity, SDKActivity.class);
		intent.putExtra(SdkPosition.KEY_POSITION, nextPosition);
		intent.putExtra(SdkPosition.KEY_POSITION_STRING, title);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message sent to it, whatever
	 * its what, counts as a selection: the Bundle's name replaces the shown question and its ID
	 * replaces the tag.
	 */
	private class SelectHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			Bundle bundle = msg.getData();
			String id = bundle.getString("ID");
			String name = bundle.getString("name");
			edtQuestion.setText(name);
			edtQuestion.setTag(id);
		}
	}
}
