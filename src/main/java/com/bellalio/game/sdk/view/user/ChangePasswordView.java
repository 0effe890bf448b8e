/*
 * Lets a logged-in user set a new password entered twice. Both entries are checked locally, and
 * the value from md5Encode.authEncode is posted to the server with the app credentials and user
 * id. On status 1 it shows a success toast and finishes the activity. Otherwise it shows the
 * server's message.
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
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;

public class ChangePasswordView extends SdkLinearLayoutView implements View.OnClickListener{
	private EditText edtNewPassword,edtPasswordAgain;
	private Button btnChange;
	public ChangePasswordView(Activity activity) {
		super(activity);
		txtHead.setText("修改登录密码");
	}

	@Override
	public View setContentView() {
		return LayoutInflater.from(activity).inflate(UtilResources.getLayoutId(activity, "ll_change_password"), null);
	}

	@Override
	public void initView() {
		edtNewPassword = (EditText) convertView.findViewById(UtilResources.getId(activity, "ll_new_password"));
		edtPasswordAgain = (EditText) convertView.findViewById(UtilResources.getId(activity, "ll_enter_password_again"));
		btnChange = (Button) convertView.findViewById(UtilResources.getId(activity, "ll_real_change_bt"));
		btnChange.setOnClickListener(this);
	}
	@Override
	public View.OnClickListener layBackListener() {
		return this;
	}
	@Override
	public void onClick(View v) {
		if (v == btnChange) {
			chagePass();
		}else if (v == layBack) {
			activity.finish();
		}
	}
	//密码修改
	private void chagePass(){
		// Without a network the method returns without sending anything.
		if(Utils.getInstance().checkNet(activity)){
			String newPass = edtNewPassword.getText().toString();
			// The new password must be non-empty, contain no space and be 6 to 20 characters long,
			// inclusive. The checks run in that order. For example, "abc12" fails on length (5),
			// and "abc 1234" fails on the space even though its length of 8 is allowed.
			if(TextUtils.isEmpty(newPass)){
				Utils.getInstance().toast(activity, "请输入新密码");
				return;
			}else if(newPass.contains(" ")){
				Utils.getInstance().toast(activity, "密码不能有空格");
				return;
			}else if(newPass.length() < 6 || newPass.length() > 20){
				Utils.getInstance().toast(activity, "密码要求6-20位之间");
				return;
			}
			// The confirmation goes through the same checks before the two are compared. So
			// "abc12" typed twice is rejected for length, not as a mismatch.
			String passAgin = edtPasswordAgain.getText().toString();
			if(TextUtils.isEmpty(passAgin)){
				Utils.getInstance().toast(activity, "请再次输入新密码");
				return;
			}else if(passAgin.contains(" ")){
				Utils.getInstance().toast(activity, "密码不能有空格");
				return;
			}else if(passAgin.length() < 6 || passAgin.length() > 20){
				Utils.getInstance().toast(activity, "密码要求6-20位之间");
				return;
			}
			if(!newPass.equals(passAgin)){
				Utils.getInstance().toast(activity, "新密码不一致，请重新输入");
				return;
			}
			// The login check runs only after both entries pass, so input errors are reported
			// first.
			String userid = Utils.getInstance().getLoginUserid(activity);
			if(userid == null){
				Utils.getInstance().toast(activity, "没有登录");
				return;
			}
			RequestParams params = new RequestParams();
			params.put("appid", UtilMataData.getUtilMataData().getMetaDataAppid(activity));
			params.put("appkey", UtilMataData.getUtilMataData().getMetaDataAppkey(activity));
			params.put("appsecret", UtilMataData.getUtilMataData().getMetaDataPrivatekey(activity));
			// The server receives only the encoded value, never the plain entry.
			params.put("newPassword", md5Encode.authEncode(newPass, null));
			params.put("userid", userid);
			Utils.getInstance().showProgress(activity, "正在修改密码...");
			TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.USER_UPDATE_PASSWORD, params, 
					new SdkAsyncHttpResponseHandler(activity){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {
					Map<String, Object> dataMap = (Map<String, Object>) ChangePasswordView.this.jsonObjectCoder
							.decode(new String(response),null);
					// Replies whose HTTP status is not 200 are ignored. Any status field other
					// than 1 shows the server's "msg" text and leaves the screen open.
					if(statusCode == 200){
						int status = Integer.parseInt(dataMap.get("status").toString());
						if (status == 1) {
							Utils.getInstance().toast(activity, "修改成功");
							activity.finish();
						}else {
							Utils.getInstance().toast(activity, dataMap.get("msg").toString());
						}
					}
				}
			});
		}
	}
}
