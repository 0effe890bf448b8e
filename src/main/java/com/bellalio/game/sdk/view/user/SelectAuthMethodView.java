/*
 * Shows a screen for choosing how to verify identity: by password, by bound phone or by security
 * question. initViewData shows or hides each option from the target step and the static flags on
 * MemberCenterFm. Tapping an option calls toNext, which passes the chosen check, the target step
 * and the title to a new SDKActivity and closes this one. The back layout only closes the
 * activity.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.data.SdkPosition;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;

/**
* 类描述：选择安全认证
* @ClassName SelectAuthMethodView  
 */
public class SelectAuthMethodView extends SdkLinearLayoutView implements View.OnClickListener {

	private LinearLayout layByPass,layByPhone,layByQuestion;
	/**
	 * Screen to reach once verification passes. It is forwarded as KEY_POSITION_NEXT and also
	 * decides whether the password option is shown.
	 */
	private int nextPosition;
	private String title;
	public SelectAuthMethodView(Activity activity,String title,int nextPosition) {
		super(activity);
		this.nextPosition=nextPosition;
		this.title=title;
		// Runs after super(activity) returns, so txtHead and the three option layouts must already
		// be set by then.
		initViewData();
	}
	@Override
	public View setContentView() {
		
		return LayoutInflater.from(activity).inflate(UtilResources.getLayoutId(activity, "ll_select_anth_method"), null);
	}

	@Override
	public void initView() {
		layByPass=(LinearLayout) convertView.findViewById(UtilResources.getId(activity, "ll_by_pass"));
		layByPhone=(LinearLayout) convertView.findViewById(UtilResources.getId(activity, "ll_by_phone"));
		layByQuestion=(LinearLayout) convertView.findViewById(UtilResources.getId(activity, "ll_by_question"));
		
		layByPass.setOnClickListener(this);
		layByPhone.setOnClickListener(this);
		layByQuestion.setOnClickListener(this);
	}

	@Override
	public View.OnClickListener layBackListener() {
		// The view handles back taps itself, through the layBack branch in onClick.
		return this;
	}
	private void initViewData(){
		txtHead.setText(title);
		// The password option is forced visible only for the change-password flow. For any other
		// target it keeps the visibility the layout gives it.
		if(nextPosition==SdkPosition.POSITION_CHANGE_PASSWORD){
			layByPass.setVisibility(View.VISIBLE);
		}
		if(MemberCenterFm.isPhoneBound){
			layByPhone.setVisibility(View.VISIBLE);
		}else{
			layByPhone.setVisibility(View.GONE);
		}
		if(MemberCenterFm.isQueationSet){
			layByQuestion.setVisibility(View.VISIBLE);
		}else{
			layByQuestion.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		if(v==layBack){
			activity.finish();
		}else if(v==layByPhone){	//通过手机验证
			this.toNext(SdkPosition.POSITION_CHECK_PHONE);
		}else if(v==layByQuestion){	//通过密保问题验证
			this.toNext(SdkPosition.POSITION_CHECK_SECURITYQUESTION);
		}else if(v==layByPass){
			this.toNext(SdkPosition.POSITION_CHECK_PASSWORD);
		}
		
	}
	/**
	 * Sends the chosen check as KEY_POSITION and carries the target step and title along, so the
	 * next screen can continue the same flow. finish removes this chooser from the back stack.
	 */
	private void toNext(int nextPostionView){
		Intent intent=new Intent(activity,SDKActivity.class);
		intent.putExtra(SdkPosition.KEY_POSITION, nextPostionView);
		intent.putExtra(SdkPosition.KEY_POSITION_NEXT, nextPosition);
		intent.putExtra(SdkPosition.KEY_POSITION_STRING, title);
		activity.startActivity(intent);
		activity.finish();
	}
}
