/*
 * Lets a logged-in user pick a security question and set its answer. The constructor fills the
 * fixed labels, then getSecurityQuestion fetches the question list, preselects the first entry and
 * only then enables the picker row. The picker opens SelectSecurityQuestionDialog with the shared
 * handler, whose messages overwrite the question text and the id held in the EditText tag.
 * setSecurityQuestion reads that tag, validates the answer and posts both to the set-question
 * endpoint. On success it sets MemberCenterFm.isQueationSet, which SelectAuthMethodView reads to
 * show its question option.
 */
package com.bellalio.game.sdk.view.user;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.widget.SelectSecurityQuestionDialog;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
* 类描述：设置密保问题
* @ClassName SetSecurityQuestionView
*/
@SuppressLint("HandlerLeak" )
public class SetSecurityQuestionView extends SdkLinearLayoutView implements View.OnClickListener{
	/**
	 * Log tag for the raw and decoded server responses below.
	 */
	private String TAG="=SecurityQuestionView=";
	private EditText edtQuestion,edtAnswer;
	private TextView txtQuestionLabel,txtAnswerLabel,txtSecurityNotice;
	private LinearLayout laySelectQuestion;
	private Button btnSetOk;
	/**
	 * Set only by a successful list fetch, and null until then.
	 */
	private List<Map<String, Object>> questionList;
	/**
	 * Created in initView and handed to the picker dialog, which reports the chosen question
	 * through it.
	 */
	private Handler handler;
	public SetSecurityQuestionView(Activity activity) {
		super(activity);
		// The labels are filled before the fetch starts. Both steps need the views that initView
		// looks up to already exist.
		initViewData();
		getSecurityQuestion();
	}

	@Override
	public View setContentView() {
		return LayoutInflater.from(activity).inflate(UtilResources.getLayoutId(activity, "ll_security_question"), null);
	}

	@Override
	public void initView() {
		txtQuestionLabel=(TextView) convertView.findViewById(UtilResources.getId(activity, "ll_question_label"));
		edtQuestion=(EditText) convertView.findViewById(UtilResources.getId(activity, "ll_question_edittext"));
		laySelectQuestion=(LinearLayout) convertView.findViewById(UtilResources.getId(activity, "ll_select_question"));
		txtAnswerLabel=(TextView) convertView.findViewById(UtilResources.getId(activity, "ll_answer_label"));
		edtAnswer=(EditText) convertView.findViewById(UtilResources.getId(activity, "ll_answer"));
		txtSecurityNotice=(TextView) convertView.findViewById(UtilResources.getId(activity, "ll_security_notice_text"));
		btnSetOk=(Button) convertView.findViewById(UtilResources.getId(activity, "ll_set_ok"));
		
		btnSetOk.setOnClickListener(this);
		handler=new SelectHandler();
	}

	@Override
	public View.OnClickListener layBackListener() {
		return this;
	}
	private void initViewData(){
		txtHead.setText("设置密保");
		txtQuestionLabel.setText("选择密保问题:");
		txtAnswerLabel.setText("输入密保答案:");
		txtSecurityNotice.setVisibility(View.GONE);
		btnSetOk.setText("设置密保");
	}
	@Override
	public void onClick(View v) {
		// laySelectQuestion gets this listener only after the list loads, so the dialog never
		// opens with a null questionList.
		if(v==laySelectQuestion){
			new SelectSecurityQuestionDialog(activity, handler, questionList).show();
		}else if(v==layBack){
			activity.finish();
		}else if(v==btnSetOk){
			setSecurityQuestion();
		}
		
	}
	/**
	 * 获取密保问题列表
	 */
	private void getSecurityQuestion(){
		RequestParams params=new RequestParams();
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
		params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
		Utils.getInstance().showProgress(activity, "正在加载数据");
		TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_GET_QUESTION, params, new SdkAsyncHttpResponseHandler(activity){

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				Log.i(TAG, new String(response));
				Map<String, Object> dataMap = (Map<String, Object>) jsonObjectCoder.decode(new String(response), null);
				if(statusCode==200){
					// The first question is preselected: its name is shown in edtQuestion and its
					// id is stored as the tag that setSecurityQuestion sends. An empty list makes
					// get(0) throw.
					questionList=(List<Map<String, Object>>) dataMap.get("question");
					edtQuestion.setText(questionList.get(0).get("name").toString());
					edtQuestion.setTag(questionList.get(0).get("id").toString());
					// Enabling the picker only at this point keeps it from opening before
					// questionList exists.
					laySelectQuestion.setOnClickListener(SetSecurityQuestionView.this);
				}
			}
			
		});
	}
	
	/**
	 * 设置密保问题
	 */
	private void setSecurityQuestion(){
		String userid=Utils.getInstance().getLoginUserid(activity);
		// 问题列表未加载时还没有标签
		Object questionTag=edtQuestion.getTag();
		// For example, before the list arrives the tag is null, so questionId becomes null and the
		// check below shows the pick-a-question toast.
		String questionId=questionTag==null?null:questionTag.toString();
		String answer=edtAnswer.getText().toString();
		// Checks run in a fixed order: login, then question, then answer. The first failure shows
		// a toast and stops.
		if(userid==null){
			Utils.getInstance().toast(activity, "没有登录");
			return;
		}
		if(TextUtils.isEmpty(questionId)){
			Utils.getInstance().toast(activity, "请选择密保问题");
			return;
		}
		if(TextUtils.isEmpty(answer)){
			Utils.getInstance().toast(activity, "密保答案不能为空");
			return;
		}
		// Length is counted in chars: "a" fails, "ab" passes and a 17-char answer fails.
		if(answer.length()<2||answer.length()>16){
			Utils.getInstance().toast(activity, "密保答案长度必须在2-16位之间");
			return;
		}
		// The progress dialog appears only once every local check has passed.
		Utils.getInstance().showProgress(activity, "正在设置密保");
		RequestParams params=new RequestParams();
		params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
		params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
		params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
		params.put("userid", userid);
		params.put("questionId", questionId);
		params.put("answer", answer);
		
		TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_SET_QUESTION, params, new SdkAsyncHttpResponseHandler(activity){

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				Log.i(TAG, new String(response));
				Map<String, Object> dataMap = (Map<String, Object>) jsonObjectCoder.decode(new String(response), null);
				Log.i(TAG, dataMap.toString());
				// Unlike the list fetch, a non-200 status here shows a generic failure toast.
				if(statusCode==200){
					int status=Integer.parseInt(dataMap.get("status").toString());
					// Status 1 means success and closes the screen. Any other value shows the
					// server's msg and leaves the form open.
					if(status==1){
						 MemberCenterFm.isQueationSet=true;
						activity.finish();
					}else{
						Utils.getInstance().toast(activity, dataMap.get("msg").toString());
					}
				}else{
					Utils.getInstance().toast(activity, "设置失败，请稍后重试");
				}
			}
			
		});
	}
	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message sent to it is treated
	 * as a pick, whatever its what value. It reads the "ID" and "name" bundle keys and applies
	 * them the same way the preselected first question was applied.
	 */
	private class SelectHandler extends Handler{

		@Override
		public void dispatchMessage(Message msg) {
			Bundle bundle=msg.getData();
			String id=bundle.getString("ID");
			String name=bundle.getString("name");
			edtQuestion.setText(name);
			edtQuestion.setTag(id);
		}
		
	}
}
