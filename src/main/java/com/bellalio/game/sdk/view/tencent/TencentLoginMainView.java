/*
 * Shows a panel with QQ and WeChat login buttons and drives login through WGPlatform. When a login
 * record already exists, it copies that record's credentials into static fields that other classes
 * read. It then sends the openid to the game server and hands a successful reply to LoginSucc.
 * initMSDK configures WGPlatform from the TencentData statics, while the constructor inflates the
 * panel and registers MsdkCallback with this instance as the SDK observer.
 */
package com.bellalio.game.sdk.view.tencent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cd.ll.game.common.SdkUrl;
import com.cd.ll.game.common.TwitterRestUserClient;
import com.cd.ll.game.common.UtilMataData;
import com.cd.ll.game.common.code.impl.JsonObjectCoder;
import com.cd.ll.game.common.util.UtilResources;
import com.bellalio.game.sdk.SdkManager;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.view.task.FetchSdkUrlParams;
import com.bellalio.game.sdk.view.task.LoginSucc;
import com.bellalio.game.sdk.view.task.SdkAsyncHttpResponseHandler;
import com.bellalio.game.sdk.widget.SdkDialog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class TencentLoginMainView implements View.OnClickListener {
	private Activity activity;
	private View convertMainView;
	private IWXAPI iwxapi;
	private ImageView imgQQLogin, imgWxLogin;
	private SdkDialog sdkDialog;
	/**
	 * These credentials are filled only by letTencenLoginSucc and keep their last values until it
	 * runs again.
	 */
	public static String openId;
	public static String openKey;
	public static String pf;
	public static String pfKey;
	public static String payToken;

	public static ProgressDialog mAutoLoginWaitingDlg;
	public TencentLoginMainView(){}
	public TencentLoginMainView(Activity activity, SdkDialog sdkDialog) {
		this.activity = activity;
		this.sdkDialog = sdkDialog;
		initView();
	}
	/**
	 * Reads the TencentData statics, so TencentData.getMsdkData must already have filled them, or
	 * null values reach MsdkBaseInfo. handleCallback is given the activity's launching intent.
	 */
	public void initMSDK(Activity activity){
		this.activity = activity;
		MsdkBaseInfo baseInfo = new MsdkBaseInfo();
		baseInfo.qqAppId = TencentData.qqAppId;
		baseInfo.qqAppKey = TencentData.qqAppKey;
		baseInfo.wxAppId = TencentData.wxAppId;
		baseInfo.msdkKey = TencentData.msdkKey;
		baseInfo.offerId = TencentData.offerId;
		WGPlatform.Initialized(activity, baseInfo);
		// all low 24 permission bits set
		WGPlatform.WGSetPermission(16777215);
		WGPlatform.handleCallback(activity.getIntent());
		
	}
	private void initView() {
		// The observer is registered before the buttons get listeners, so login results started
		// from a click are delivered to MsdkCallback, which is given this view.
		WGPlatform.WGSetObserver(new MsdkCallback(activity, this));
		convertMainView = LayoutInflater.from(activity).inflate(
				UtilResources.getLayoutId(activity, "ll_tencent_login_main"),
				null);
		imgQQLogin = (ImageView) convertMainView.findViewById(UtilResources
				.getId(activity, "qq_login"));
		imgWxLogin = (ImageView) convertMainView.findViewById(UtilResources
				.getId(activity, "wx_login"));
		// This IWXAPI is used only to check whether the WeChat client is installed and supported.
		iwxapi = WXAPIFactory.createWXAPI(activity, "WX_APP_ID_PLACEHOLDER", true);
		imgQQLogin.setOnClickListener(this);
		imgWxLogin.setOnClickListener(this);
	}

	public View getMainView() {
		return convertMainView;
	}

	@Override
	public void onClick(View v) {
		// Each button has three cases. If already logged in on that platform, the stored record is
		// reused. With no record, login starts. If logged in on the other platform, it logs out
		// first. For example, tapping QQ while logged in with WeChat makes getPlatform return
		// ePlatform_Weixin, which takes the logout-then-login branch.
		if (v == imgQQLogin) {// QQlogin
			if (getPlatform() == EPlatform.ePlatform_QQ) {// 已经处于登录状态，刷新登录态
				Utils.getInstance().dissmissProgress();
				letTencenLoginSucc();
			} else if(getPlatform() == EPlatform.ePlatform_None) {// 未登录，拉取登录QQ
				WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
			}else {
				WGPlatform.WGLogout();
				WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
			}
		} else if (v == imgWxLogin) {// Wxlogin
			// If the check fails, the method only shows its toast and no login starts.
			if (isWXAppInstalledAndSupported()) {
				if (getPlatform() == EPlatform.ePlatform_Weixin) {
					Utils.getInstance().dissmissProgress();
					letTencenLoginSucc();
				} else if(getPlatform() == EPlatform.ePlatform_None){
					WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);// 拉取登录微信
				}else {
					WGPlatform.WGLogout();
					WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
				}
			}
		}
	}

	private boolean isWXAppInstalledAndSupported() {
		boolean result = iwxapi.isWXAppInstalled()
				&& iwxapi.isWXAppSupportAPI();
		if (!result) {
			Toast.makeText(activity, "你好，请先安装最新微信客户端后再登录游戏！",
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	/**
	 * Builds a fresh LoginRet on each call. A flag of 0 means a usable record. Any other flag is
	 * reported as ePlatform_None, so onClick's login branch runs.
	 */
	public EPlatform getPlatform() {
		LoginRet ret = new LoginRet();
		WGPlatform.WGGetLoginRecord(ret);
		if (ret.flag == 0) {
			return EPlatform.getEnum(ret.platform);
		} else {
			return EPlatform.ePlatform_None;
		}
	}

	/**
	 * 获得腾讯sdk登录信息
	 */
	public void letTencenLoginSucc() {
		LoginRet ret = new LoginRet();
		WGPlatform.WGGetLoginRecord(ret);
		openId = ret.open_id;
		openKey = ret.getAccessToken();
		pf = ret.pf;
		pfKey = ret.pf_key;
		// Only the token of type 2 is kept. If the record has none, payToken keeps its value from
		// an earlier login.
		for(TokenRet tr : ret.token){
			switch (tr.type) {
			case 2:// pay token
				payToken = tr.value;
				break;
			default:
				break;
			}
		}
		
		loginHandel();
	}
	//第三方平台登录
	private void loginHandel(){
		// The request carries the channel from the app's metadata and the openid set just before
		// in letTencenLoginSucc. FetchSdkUrlParams turns the map into request parameters.
		String channelid = UtilMataData.getUtilMataData().getMetaDataChannel(
				activity);
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("channel", channelid);
		postMap.put("openid", openId);
		Utils.getInstance().showProgress(activity, "正在努力加载");
		TwitterRestUserClient.post(SdkManager.DEBUG, SdkUrl.TENCENT_MSDK_LOGIN,
				new FetchSdkUrlParams(activity).fetchParams(postMap),
				new SdkAsyncHttpResponseHandler(activity) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// The body is decoded before the HTTP status is checked. A status field
						// other than 1 or -1 shows nothing.
						Map<String, Object> dataMap = (Map<String, Object>) new JsonObjectCoder()
								.decode(new String(response), null);
						if (statusCode == 200) {
							int status = Integer.parseInt(dataMap
									.get("status").toString());
							if (status == 1) {
								// When isRegist is "1", a password entry is added to the map
								// before it is passed to LoginSucc.
								if(dataMap.get("isRegist").toString().equals("1")){
									dataMap.put("password", "DEFAULT_PASSWORD_PLACEHOLDER");
								}
								LoginSucc.getInstance().succ(
										activity,
										sdkDialog,
										"登录成功",
										dataMap);
							} else if(status == -1){
								Utils.getInstance().toast(
										activity,
										dataMap.get("msg")
												.toString());
							}
						}
					}
				});
	}
}
