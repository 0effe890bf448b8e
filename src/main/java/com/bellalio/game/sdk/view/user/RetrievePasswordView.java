/*
 * Runs a multi-screen password recovery flow inside one inflated layout. The user enters an
 * account, and the server reports which verification routes exist: phone code, security question,
 * both, or none. The user then passes one route, sets a new password and sees a summary. Every
 * screen is a child view toggled between visible and gone by toNextView, which stores the current
 * screen in postionView, records it in the stepView history through addToAc, and repaints the
 * five-step progress bar through setStep. The back key walks that history through backView. Async
 * POST callbacks advance the flow, and a Handler drives the resend countdown.
 */
package com.bellalio.game.sdk.view.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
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
import com.bellalio.game.sdk.view.task.FetchSdkUrlParams;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.widget.SelectSecurityQuestionDialog;
import com.bellalio.game.sdk.widget.SelectUserDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

@SuppressLint("HandlerLeak")
public class RetrievePasswordView extends SdkRelativeLayoutView implements View.OnClickListener {
	/**
	 * Log tag used when printing server response bodies.
	 */
	private String TAG = "=RetrievePasswordView=";
	/**
	 * Five step indicators, filled by initView in order; setStep treats index 0 as the first step
	 * and index 4 as the last.
	 */
	private List<TextView> stepList;
	
	private TextView txtStep1;
	private TextView txtStep2;
	
	private TextView txtStep3;
	private TextView txtStep4;
	private TextView txtStep5;
	private LinearLayout layBack;
	
	//输入用户名
	private View viContentInputAccount;
	private EditText edtName;
	private Button btnNextStep;
	private TextView txtSelectName;
	/**
	 * Set from the check-pass-type response and reset to false on every 200 response, so a second
	 * lookup does not inherit the previous account's routes.
	 */
	private boolean havePhone = false;
	private boolean haveQuestion = false;
	
	//去申请验证通道
	private View viContentNoVerify;
	private Button btnBackToLogin;
	
	//选择验证方式
	private View viContentSelectMethod;
	/* 密保问题 */
	private LinearLayout layByQuestion;
	/* 手机 */
	private LinearLayout layByPhone;
	
	//手机验证
	private View viContentMethodPhone;
	private EditText edtPhoneNumber;
	private TextView txtGetCode;
	private EditText edtCode;
	private Button btnPhoneNextStep;
	
	//密保问题
	private View viContentMethodQuestion;
	private TextView txtAsk;
	private EditText edtAnswer;
	private Button btnNextStepAsk;
	private LinearLayout laySelectQuestion;
	
	//设置新密码
	private View viContentNewPassword;
	private EditText edtPassword;
	private EditText edtPasswordAgain;
	private Button btnNextStepPass;
	
	//完成
	private View viContentComplete;
	private TextView txtName;
	private TextView txtPassword;
	private TextView txtPhoneNumber;
	private Button btnFinish;
	private List<Map<String,Object>> questionList;
	
	/**
	 * Receives the account picked in SelectUserDialog and writes it into edtName.
	 */
	private Handler selectHandler;
	
	//记录当前视图位置
	private View postionView;
	/**
	 * Account supplied by the caller; it is only used to prefill edtName.
	 */
	private String account;
	/**
	 * Seconds left in the resend countdown; the countdown handler decrements it and resets it to
	 * 60 when it reaches zero.
	 */
	private int recLen = 60;    
	

	/**
	 * initViewData dereferences viContentInputAccount, edtName and stepView, which only initView
	 * assigns, so initView must already have run when the constructor body reaches this call.
	 */
	public RetrievePasswordView(Activity activity,String account) {
		super(activity);
		this.account=account;
		initViewData();
	}

	@Override
	public View setContentView() {
		// Inflated with a null parent; the base class receives the returned root.
		return LayoutInflater.from(activity).inflate(
				UtilResources.getLayoutId(activity, "ll_retrieve_password_main"), null);
	}

	@Override
	public void initView() {
		stepList=new ArrayList<TextView>();
		// The screen history must exist before initViewData records the first screen in it.
		stepView=new ArrayList<View>();
		layBack = (LinearLayout) convertView
				.findViewById(UtilResources.getId(activity, "ll_back"));
		layBack.setOnClickListener(this);
		
		txtStep1 = (TextView) convertView
				.findViewById(UtilResources.getId(activity, "ll_step_1"));
		// The order of these adds fixes the indices that setStep paints, from step 1 at index 0 to
		// step 5 at index 4.
		stepList.add(txtStep1);
		txtStep2 = (TextView) convertView
				.findViewById(UtilResources.getId(activity, "ll_step_2"));
		stepList.add(txtStep2);
		txtStep3 = (TextView) convertView
				.findViewById(UtilResources.getId(activity, "ll_step_3"));
		stepList.add(txtStep3);
		txtStep4 = (TextView) convertView
				.findViewById(UtilResources.getId(activity, "ll_step_4"));
		stepList.add(txtStep4);
		txtStep5 = (TextView) convertView
				.findViewById(UtilResources.getId(activity, "ll_step_5"));
		stepList.add(txtStep5);
		
		//输入账号
		viContentInputAccount = convertView
				.findViewById(UtilResources.getId(activity,
						"ll_input_account"));
		// The account screen is the starting screen; toNextView compares every target against this
		// field.
		postionView=viContentInputAccount;
		edtName = (EditText) convertView.findViewById(UtilResources.getId(
				activity, "ll_name"));
		// Several screens reuse the id ll_next_step. This lookup runs on the whole tree and
		// returns the first match, while the later screens look up the same id inside their own
		// container so that each gets its own button.
		btnNextStep = (Button) convertView.findViewById(UtilResources.getId(
				activity, "ll_next_step"));
		txtSelectName = (TextView) convertView
				.findViewById(UtilResources.getId(activity, "ll_select_name"));
		btnNextStep.setOnClickListener(this);
		txtSelectName.setOnClickListener(this);
		selectHandler =new SelectHandler();
		//去申请验证
		viContentNoVerify = convertView.findViewById(UtilResources.getId(
				activity, "ll_no_verify"));
		btnBackToLogin = (Button) convertView.findViewById(UtilResources
				.getId(activity, "ll_back_to_login"));
		btnBackToLogin.setOnClickListener(this);
		
		//验证方式选择
		viContentSelectMethod = convertView.findViewById(UtilResources.getId(
				activity, "ll_select_method"));
		layByPhone = (LinearLayout) convertView.findViewById(UtilResources
				.getId(activity, "ll_by_phone"));
		layByQuestion = (LinearLayout) convertView.findViewById(UtilResources
				.getId(activity, "ll_by_question"));
		layByPhone.setOnClickListener(this);
		layByQuestion.setOnClickListener(this);
		
		//手机验证
		viContentMethodPhone = convertView.findViewById(UtilResources.getId(
				activity, "ll_method_phone"));
		// Lookups are scoped to the phone container so shared ids resolve to this screen's
		// widgets.
		edtPhoneNumber = (EditText) viContentMethodPhone
				.findViewById(UtilResources.getId(activity, "ll_phone_number"));
		txtGetCode = (TextView) viContentMethodPhone.findViewById(UtilResources
				.getId(activity, "ll_get_code"));
		edtCode = (EditText) viContentMethodPhone.findViewById(UtilResources
				.getId(activity, "ll_code"));
		btnPhoneNextStep = (Button) viContentMethodPhone
				.findViewById(UtilResources.getId(activity, "ll_next_step"));
		txtGetCode.setOnClickListener(this);
		btnPhoneNextStep.setOnClickListener(this);
		
		//密保验证
		viContentMethodQuestion = convertView.findViewById(UtilResources.getId(
				activity, "ll_method_question"));
		txtAsk = (TextView) viContentMethodQuestion.findViewById(UtilResources
				.getId(activity, "ll_ask"));
		edtAnswer = (EditText) viContentMethodQuestion
				.findViewById(UtilResources.getId(activity, "ll_answer"));
		btnNextStepAsk = (Button) viContentMethodQuestion
				.findViewById(UtilResources.getId(activity, "ll_next_step"));
		laySelectQuestion=(LinearLayout) viContentMethodQuestion
				.findViewById(UtilResources.getId(activity, "ll_select_question"));
		btnNextStepAsk.setOnClickListener(this);
		laySelectQuestion.setOnClickListener(this);
		
		//设置新密码
		viContentNewPassword = convertView.findViewById(UtilResources.getId(
				activity, "ll_new_password"));
		edtPassword = (EditText) viContentNewPassword
				.findViewById(UtilResources.getId(activity, "ll_password"));
		edtPasswordAgain = (EditText) viContentNewPassword
				.findViewById(UtilResources.getId(activity,
						"ll_password_again"));
		btnNextStepPass = (Button) viContentNewPassword
				.findViewById(UtilResources.getId(activity, "ll_next_step"));
		btnNextStepPass.setOnClickListener(this);
		
		//完成
		viContentComplete = convertView.findViewById(UtilResources.getId(
				activity, "ll_complete"));
		// The ids ll_name, ll_password and ll_phone_number also appear on earlier screens; scoping
		// the lookups to the completion container keeps these labels distinct from the input
		// fields.
		txtName = (TextView) viContentComplete.findViewById(UtilResources
				.getId(activity, "ll_name"));
		txtPassword = (TextView) viContentComplete.findViewById(UtilResources
				.getId(activity, "ll_password"));
		txtPhoneNumber = (TextView) viContentComplete
				.findViewById(UtilResources.getId(activity, "ll_phone_number"));
		btnFinish = (Button) viContentComplete.findViewById(UtilResources
				.getId(activity, "ll_finish"));
		btnFinish.setOnClickListener(this);
	}
	
	/**
	 * Records the first screen at the bottom of the history, so backView can always return to it,
	 * and prefills the account field.
	 */
	private void initViewData(){
		addToAc(viContentInputAccount);
		edtName.setText(account);
	}

	/**
	 * Dispatches by widget identity. The back bar and the back-to-login button both close the
	 * activity. Finish first removes pending countdown messages so no tick updates the label after
	 * the activity ends.
	 */
	@Override
	public void onClick(View v) {
		if (v == layBack) {
			activity.finish();
		} else if (v == btnNextStep) {
			checkPassType();
		} else if (v == txtSelectName) {
			new SelectUserDialog(activity, selectHandler).show();
		} else if (v == btnBackToLogin) {
			activity.finish();
		} else if (v == layByPhone) {
			toNextView(viContentMethodPhone, viContentSelectMethod);
		} else if (v == layByQuestion) {
			toNextView(viContentMethodQuestion, viContentSelectMethod);
		} else if (v == txtGetCode) {
			getCode();
		} else if (v == btnPhoneNextStep) {
			authPhoneCode();
		} else if (v == btnNextStepPass) {
			setPass();
		} else if (v == btnFinish) {
			handler.removeMessages(1);
			activity.finish();
		}else if(v==btnNextStepAsk){
			antoQuestion();
		}else if(v==laySelectQuestion){
			new SelectSecurityQuestionDialog(activity, selectQuestionHandler, questionList).show();
		}
	}
	
	/**
	 * Receives the question picked in SelectSecurityQuestionDialog. The question name is shown and
	 * its ID is stored as the tag that antoQuestion sends. Because dispatchMessage is overridden,
	 * handleMessage is bypassed and the bundle is applied directly.
	 */
	final Handler selectQuestionHandler = new Handler(){
		@Override
		public void dispatchMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			String id = bundle.getString("ID");
			String name = bundle.getString("name");
			txtAsk.setText(name);
			txtAsk.setTag(id);
		};
	};
	
	/**
	 * Handler that takes the "account" value from the message bundle and places it in edtName.
	 */
	private class SelectHandler extends Handler {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			edtName.setText(bundle.getString("account"));
		};
	}
	
	/**
	 * Checks the network and the account format, then posts the account to find which verification
	 * routes it has. The response routes the flow: a value whose string form is "1" under "phone"
	 * or "question" enables that route. For example, phone "1" and question "0" go straight to the
	 * phone screen; both "1" shows the method chooser; neither shows the no-verify screen.
	 */
	private void checkPassType(){
		if( Utils.getInstance().checkNet(activity) ){
			String account=edtName.getText().toString();
			if( Utils.getInstance().formatUser(activity, account) ){
				RequestParams params=new RequestParams();
				params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
				params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
				params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
				params.put("account", account);
				Utils.getInstance().showProgress(activity, "正在努力加载");
				TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_CHECK_PASS_TYPE, params, new SdkAsyncHttpResponseHandler(activity){

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String json=new String(responseBody);
						Log.i(TAG,json );
						@SuppressWarnings("unchecked")
						Map<String,Object> dataMap=(Map<String,Object>) jsonObjectCoder.decode(json,null);
						// Responses with any other status code leave the current screen unchanged.
						if( statusCode==200 ){
							havePhone=false;haveQuestion=false;
							// A response that does not decode to a map leaves both flags false and
							// routes to the no-verify screen.
							if( dataMap!=null ){
								Log.i(TAG, dataMap.toString());
								if(dataMap.get("phone")!=null&&dataMap.get("phone").toString().equals("1")){
									havePhone=true;
								}
								if(dataMap.get("question")!=null&&dataMap.get("question").toString().equals("1")){
									haveQuestion=true;
								}
								
							}
							if( havePhone && haveQuestion ){
								toNextView(viContentSelectMethod, viContentInputAccount);
							}else if(havePhone){
								toNextView(viContentMethodPhone, viContentInputAccount);
							}else if(haveQuestion){
								toNextView(viContentMethodQuestion, viContentInputAccount);
							}else{
								toNextView(viContentNoVerify, viContentInputAccount);
							}
						}
					}
					
				});
			}
		 
		}
	}
	
	/**
	 * Drives the countdown on the get-code label through message what=1, one tick per second.
	 * Starting from recLen 60, the first tick shows 59 and schedules the next tick. The tick that
	 * brings recLen to 0 restores the label, makes it clickable again and resets recLen to 60, so
	 * a full countdown takes about 60 ticks.
	 */
	final Handler handler = new Handler(){   
        public void handleMessage(Message msg) {   
            switch (msg.what) {   
            case 1:    
                recLen--;   
                txtGetCode.setText(recLen+"秒后重试");     
                if(recLen > 0){   
                    // Each tick schedules the next one, so the countdown continues until recLen
                    // reaches zero or the finish button removes the pending message.
                    Message message = handler.obtainMessage(1);   
                    handler.sendMessageDelayed(message, 1000);      
                }else{   
                	txtGetCode.setText("获取验证码");     
                	txtGetCode.setClickable(true);
                    recLen = 60;   
                }   
                break;   
            }   
            super.handleMessage(msg);   
        }   
         
    };   
	
	/**
	 * 获取验证码
	 */
	private void getCode() {
		// Sends a verification code to the entered phone. It requires the network check, a valid
		// phone format and a non-empty account, and sends binding=2 along with both values. A
		// status of 1 starts the countdown one second later and blocks further clicks until it
		// ends; any other status shows the server's msg text.
		String phoneNumber=edtPhoneNumber.getText().toString();
		if( Utils.getInstance().checkNet(activity) ){
			if( Utils.getInstance().formatPhone(activity, phoneNumber) ){
				String account=edtName.getText().toString();
				if( TextUtils.isEmpty(account) ){
					Utils.getInstance().toast(activity, "请输入用户名");
				}else{
					RequestParams params=new RequestParams();
					params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
					params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
					params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
					params.put("phone", phoneNumber);
					params.put("account", account);
					params.put("binding", 2);
					Utils.getInstance().showProgress(activity, "正在获取验证码");
					TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_PASS_GET_PHONE, params, new SdkAsyncHttpResponseHandler(activity){

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String json=new String(responseBody);
							@SuppressWarnings("unchecked")
							Map<String,Object> dataMap=(Map<String,Object>) jsonObjectCoder.decode(json,null);
							if( statusCode==200 ){
								// The status value is parsed from its string form, so a response
								// must contain a "status" entry that reads as an integer.
								int status=Integer.parseInt(dataMap.get("status").toString());
								if( status==1 ){
									Message message = handler.obtainMessage(1);   
					                handler.sendMessageDelayed(message, 1000);   
					                txtGetCode.setClickable(false);
								}else{
									Utils.getInstance().toast(activity, dataMap.get("msg").toString());
								}
							}
						}
						
					});
				}
			} 
		}
	 
	}
	
	/**
	 * 验证手机验证码
	 */
	private void authPhoneCode(){
		// Validates the code and the phone format, then posts the phone, code, account and
		// binding=2. A status of 1 moves to the new-password screen, with the phone screen as the
		// screen to return from.
		String code=edtCode.getText().toString();
		String phoneNumber=edtPhoneNumber.getText().toString();
		if( Utils.getInstance().formatPhoneCode(activity, code) && Utils.getInstance().formatPhone(activity, phoneNumber) ){
			String account=edtName.getText().toString();
			if( TextUtils.isEmpty(account) ){
				Utils.getInstance().toast(activity, "请输入用户名");
			}else{
				RequestParams params=new RequestParams();
				params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
				params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
				params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
				params.put("phone", phoneNumber);
				params.put("code", code);
				params.put("account", account);
				params.put("binding", 2);
				Utils.getInstance().showProgress(activity, "正在验证");
				TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_PASS_AUTH_PHONE, params, new SdkAsyncHttpResponseHandler(activity){

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String json=new String(responseBody);
						@SuppressWarnings("unchecked")
						Map<String,Object> dataMap=(Map<String,Object>) jsonObjectCoder.decode(json,null);
						if( statusCode==200 ){
							if( Integer.parseInt(dataMap.get("status").toString())==1 ){
								toNextView(viContentNewPassword, viContentMethodPhone);
							}else{
								Utils.getInstance().toast(activity, dataMap.get("msg").toString());
							}
						}
					}
					
				});
			}
		}
	}
	
	/**
	 * 设置新密码
	 */
	private void setPass(){
		// Kept final so the callback can show the plain text on the completion screen; only the
		// md5Encode.authEncode result is sent.
		final String password = edtPassword.getText().toString();
		String passwordAgain = edtPasswordAgain.getText().toString();
		// formatPassAgain checks both entries before any request is made.
		if(Utils.getInstance().formatPassAgain(activity,password,passwordAgain)){
			final String account=edtName.getText().toString();
			if( TextUtils.isEmpty(account) ){
				Utils.getInstance().toast(activity, "请输入用户名");
			}else{
				RequestParams params=new RequestParams();
				params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
				params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
				params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
				params.put("password", md5Encode.authEncode(password, null));
				params.put("account", account);
				Utils.getInstance().showProgress(activity, "正在重置密码");
				TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_PASS_SET_PASS, params, new SdkAsyncHttpResponseHandler(activity){

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String json=new String(responseBody);
						Log.i(TAG, json);
						@SuppressWarnings("unchecked")
						Map<String,Object> dataMap=(Map<String,Object>) jsonObjectCoder.decode(json,null);
						if( statusCode==200 ){
							if( Integer.parseInt(dataMap.get("status").toString())==1 ){
								toNextView(viContentComplete, viContentNewPassword);
								txtName.setText(account);
								txtPassword.setText(password);
								// Copied from the phone screen's field, so this label is empty
								// when the user came through the security question route.
								txtPhoneNumber.setText(edtPhoneNumber.getText().toString());
							}else{
								Utils.getInstance().toast(activity, dataMap.get("msg").toString());
							}
						}
					}
					
				});
			}
		}
	}

	/**
	 * 密保获取问题
	 */
	private void getQuestion(){
		// Loads the account's security questions. Parameters are built by FetchSdkUrlParams from a
		// map holding only the account, unlike the other requests, which fill RequestParams by
		// hand. The full list is kept for the selection dialog, and the first entry is
		// preselected: its name goes into txtAsk and its question_id into the tag.
		String account=edtName.getText().toString();
		if( TextUtils.isEmpty(account) ){
			Utils.getInstance().toast(activity, "请输入用户名");
		}else{
			Map<String,String> dataMap=new HashMap<String, String>();
			dataMap.put("account", account);
			Utils.getInstance().showProgress(activity, "正在加载密保问题");
			TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_GET_MY_QUESTION, new FetchSdkUrlParams(activity).fetchParams(dataMap),new SdkAsyncHttpResponseHandler(activity){
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String json=new String(responseBody);
					Log.i(TAG, json);
					@SuppressWarnings("unchecked")
					Map<String,Object> dataMap=(Map<String,Object>) jsonObjectCoder.decode(json,null);
					if( statusCode==200 ){
						// When the response has no "question" entry, txtAsk keeps its previous
						// text and tag.
						if( dataMap.get("question")!=null ){
							questionList=(List<Map<String, Object>>) dataMap.get("question");
							txtAsk.setText(questionList.get(0).get("name").toString());
							txtAsk.setTag(questionList.get(0).get("question_id").toString());
						}
					}
				}
			});
		}
		
	}
	
	/**
	 * 密保验证
	 */
	private void antoQuestion(){
		// Checks the account, the selected question and the answer in that order and shows a toast
		// for the first one that is empty. When all three are present it posts them; a status of 1
		// moves to the new-password screen.
		String account=edtName.getText().toString();
		String answer=edtAnswer.getText().toString();
		// the tag is only set once a question has been loaded or selected
		String questionId=txtAsk.getTag()==null ? "" : txtAsk.getTag().toString();
		if( TextUtils.isEmpty(account) ){
			Utils.getInstance().toast(activity, "请输入用户名");
		}else if(TextUtils.isEmpty(questionId)){
			Utils.getInstance().toast(activity, "请选择密保问题");
		}else if(TextUtils.isEmpty(answer)){
			Utils.getInstance().toast(activity, "请输入密保答案");
		}else {
			RequestParams params=new RequestParams();
			params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
			params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
			params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
			params.put("account", account);
			params.put("answer", answer);
			params.put("questionId", questionId);
			Utils.getInstance().showProgress(activity, "正在加载密保问题");
			TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_CHECK_QUESTION, params, new SdkAsyncHttpResponseHandler(activity){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String json=new String(responseBody);
					Log.i(TAG, json);
					@SuppressWarnings("unchecked")
					Map<String,Object> dataMap=(Map<String,Object>) jsonObjectCoder.decode(json,null);
					if( statusCode==200 ){
						if(Integer.parseInt(dataMap.get("status").toString())==1){
							toNextView(viContentNewPassword, viContentMethodQuestion);
						}else{
							Utils.getInstance().toast(activity,dataMap.get("msg").toString());
						}
					}
				}
				
			});
		} 
	}
	
	/**
	 * History of visited screens with the most recent last. addToAc keeps each screen in it at
	 * most once.
	 */
	private  List<View> stepView;
	/**
	 * 跳转到下一个界面
	 */
	 private void toNextView(View nextView,View retutnView){
		 if(postionView==nextView){
			 return ; 
		 }
		 postionView.setVisibility(View.GONE);
		 nextView.setVisibility(View.VISIBLE);
		 postionView=nextView;
		 addToAc(postionView);
		 
		 // The no-verify and completion screens both end the flow, so both light every step.
		 if(postionView==viContentNoVerify || postionView==viContentComplete){
			 setStep(4);
		 }else if(postionView==viContentInputAccount){
			 setStep(0);
		 }else if(postionView==viContentSelectMethod){
			 setStep(1);
		 }else if(postionView==viContentMethodPhone || postionView==viContentMethodQuestion){
			 setStep(2);
		 }else if(postionView==viContentNewPassword){
			 setStep(3);
		 }
		 // Each entry into the question screen fetches the questions again and resets the
		 // preselected question. Returning through backView does not fetch them.
		 if(postionView==viContentMethodQuestion){
			 getQuestion();
		 }
		 
	 }
	 
	 /**
	  * 设置第几步
	  * @param num 步骤
	  */
	 private void setStep(int num){
		 int size=stepList.size();
		
		 if(num==0){
			 stepList.get(0).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_focus_1"));
			 for(int i=0;i<size;i++){
				 if(i==0){
					 stepList.get(0).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_focus_1"));
				 }else if(i==4){
					 stepList.get(i).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_bg_3"));
				 }else{
					 stepList.get(i).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_bg_2"));
				 }
			 }
		 }else if(num==4){
			 for(int i=0;i<size;i++){
				 if(i==0){
					 stepList.get(i).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_focus_1"));
				 }else if(i==4){
					 stepList.get(i).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_focus_3"));
				 }else{
					 stepList.get(i).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_focus_2"));
				 }
			 }
		 }else{
			 for(int i=0;i<size;i++){
				 if(i<=num){
					 if(i==0){
						 stepList.get(i).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_focus_1"));
					 }else{
						 stepList.get(i).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_focus_2"));
					 } 
				 }else{
					 stepList.get(i).setBackgroundResource(UtilResources.getDrawableId(activity, "ll_step_bg_2"));
				 }
			 }
		 }
	 }
	 

	 /**
	  * 返回上一个视图
	  */
		public void backView(){
			postionView.setVisibility(View.GONE);
			stepView.remove(postionView);
			int count=stepView.size();
			postionView=stepView.get(count-1);
			postionView.setVisibility(View.VISIBLE);
			
			if(postionView==viContentNoVerify || postionView==viContentComplete){
				setStep(4);
			}else if(postionView==viContentInputAccount){
				setStep(0);
			}else if(postionView==viContentSelectMethod){
				setStep(1);
			}else if(postionView==viContentMethodPhone || postionView==viContentMethodQuestion){
				setStep(2);
			}else if(postionView==viContentNewPassword){
				setStep(3);
			} 
		}
		/**
		 * The back key closes the activity on the account screen and steps back through the
		 * history anywhere else; this returns false for it and passes every other key to the
		 * superclass.
		 */
		@Override
		public boolean onKeyDown(int key, KeyEvent event) {
			boolean ret=false;
			if(key==KeyEvent.KEYCODE_BACK){
				if(postionView==viContentInputAccount){ 
					activity.finish();
				}else{
					this.backView() ;
				}
				 
			}else{
				ret=super.onKeyDown(key, event);
			}
			return ret;
		}
		
		/**
		 * Moves an already recorded screen to the end instead of adding a duplicate. For example,
		 * the history [input, select, phone] with select added again becomes [input, phone,
		 * select].
		 */
		private void addToAc(View view){
			if(stepView.contains(view)){
				stepView.remove(view);
			}
			stepView.add(view);
		}
}
