/*
 * Collects a new payment password twice and validates it locally. It then posts it, together with
 * the app credentials and the logged-in user id, to the set-pay-password endpoint. onClick routes
 * the confirm button to setPayPass and the back layout to finishing the activity. setPayPass first
 * checks the network, then runs its checks in order and stops at the first failure with a toast.
 * When the server returns status 1, it sets MemberCenterFm.isPayPassSet and closes the screen.
 */
package com.bellalio.game.sdk.view.user;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestUserClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.view.fragment.MemberCenterFm;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
* 类描述：设置支付密码
* @ClassName SetPayPasswordView
*/
public class SetPayPasswordView extends SdkLinearLayoutView implements View.OnClickListener{
	private EditText edtEnterPassword,edtEnterRepeatPassword;//密码，确认密码
	private Button btnSetPayPass;
	public SetPayPasswordView(Activity activity) {
		super(activity);
		txtHead.setText("设置支付密码");
	}

	@Override
	public View setContentView() {
		return  LayoutInflater.from(activity).inflate(UtilResources.getLayoutId(activity, "ll_set_pay_password"), null);
	}

	@Override
	public void initView() {
		edtEnterPassword=(EditText) convertView.findViewById(UtilResources.getId(activity, "ll_enter_password_et"));
		edtEnterRepeatPassword=(EditText) convertView.findViewById(UtilResources.getId(activity, "ll_enter_repeat_password_et"));
		btnSetPayPass=(Button) convertView.findViewById(UtilResources.getId(activity, "ll_set_payment_ok"));

		btnSetPayPass.setOnClickListener(this);
	}

	@Override
	public View.OnClickListener layBackListener() {
		return this;
	}
	@Override
	public void onClick(View v) {
		if(v==btnSetPayPass){
			setPayPass();
		}else if(v==layBack){
			activity.finish();
		}
	}
	/**
	 * Matches the whole string against digits only. The pattern also accepts zero digits, so ""
	 * returns true, "123" returns true and "12a" returns false.
	 */
	public boolean isNumeric(String str){
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}
	/**
	 * Expects a non-empty string, since charAt(0) throws otherwise; setPayPass only calls it after
	 * the 6-12 length check. Index 0 compares the first character with itself, so only the
	 * remaining characters decide the result: "111111" gives true and is rejected, while "111112"
	 * gives false.
	 */
	private boolean equalStr(String numOrStr){
		//所有字符是否都相同的标志变量
		boolean flag=true;
		//取首位字符，与后面每一位比较
		char first=numOrStr.charAt(0);
		//出现一位与首位不同则返回假
		for(int i=0;i<numOrStr.length();i++){		
			if(first!=numOrStr.charAt(i)){
				flag=false;
				break;
			}
		}		
		return flag;
	}
	/**
	 * 设置支付密码
	 */
	private void setPayPass(){
		// When checkNet returns false, nothing further happens in this method.
		if(Utils.getInstance().checkNet(activity)){
			final String newPass=edtEnterPassword.getText().toString();
			if(TextUtils.isEmpty(newPass)){
				Utils.getInstance().toast(activity, "请输入支付密码");
				return;
			}
			if(newPass.contains(" ")){
				Utils.getInstance().toast(activity, "密码不能有空格");
				return;
			}
			// Length is counted in chars, so "12345" fails and "123456" passes.
			if(newPass.length()<6||newPass.length()>12){
				Utils.getInstance().toast(activity, "密码要求6-12位之间");
				return;
			}
			if(equalStr(newPass)){
				Utils.getInstance().toast(activity, "密码太简单，请重新设置");
				return;
			}
			
			String passAgin=edtEnterRepeatPassword.getText().toString();
			if(TextUtils.isEmpty(passAgin)){
				Utils.getInstance().toast(activity, "请再次输入新密码");
				return;
			}
			if(passAgin.contains(" ")){
				Utils.getInstance().toast(activity,"密码不能有空格");
				return;
			}
			if(passAgin.length()<6||passAgin.length()>12){
				Utils.getInstance().toast(activity, "密码要求6-12位之间");
				return;
			}
			// Compared only after both entries pass the format checks, so a mismatch toast means
			// both entries were well formed.
			if(!newPass.equals(passAgin)){
				Utils.getInstance().toast(activity, "两次密码不一致，请重新输入");
				return;
			}
			
			String userid=Utils.getInstance().getLoginUserid(activity);
			if(userid==null){
				Utils.getInstance().toast(activity, "没有登录");
				return;
			}
			
			RequestParams params=new RequestParams();
			params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
			params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
			params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
			// The server receives only the output of md5Encode.authEncode, never newPass itself.
			params.put("password", md5Encode.authEncode(newPass, null));
			params.put("userid", userid);
			Utils.getInstance().showProgress(activity, "正在设置支付密码...");
			TwitterRestUserClient.post(SdkManager.DEBUG,SdkUrl.USER_SET_PAY_PASSWORD, params, new SdkAsyncHttpResponseHandler(activity){
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {
					// The body is decoded before statusCode is checked. A non-200 status then
					// leaves the screen unchanged and shows no message.
					Map<String, Object> dataMap = (Map<String, Object>) jsonObjectCoder.decode(new String(response), null);	
					if(statusCode==200){
						int status= Integer.parseInt(dataMap.get("status").toString());
						// Status 1 means success. Any other value shows the server's msg and keeps
						// the form open for another try.
						if(status==1){
							Utils.getInstance().toast(activity, "修改成功");
							MemberCenterFm.isPayPassSet=true;
							activity.finish();
						}else{
							Utils.getInstance().toast(activity, dataMap.get("msg").toString());
						}
					}
				}
				
			});
		}
	}

}
