/*
 * Holds the intent extra keys and integer position codes that SDKActivity reads to choose which
 * screen to build.
 */
package com.bellalio.game.sdk.util.data;

/**
 * The POSITION_ values are matched in SDKActivity's switch; FRAGMENT_ values are passed to
 * MemberCenterView as a starting tab index.
 */
public class SdkPosition {
	/**
	 * Key for the title string; the forget-password screen also reads its argument from this key.
	 */
	public static final String KEY_POSITION_STRING = "KEY_POSITION_STRING";

	/**
	 * Key for the int that selects the screen; an absent value reads as 0 and matches no POSITION_
	 * code.
	 */
	public static final String KEY_POSITION = "KEY_POSITION";
	/**
	 * Key for the follow-up position given to the check and select-method views.
	 */
	public static final String KEY_POSITION_NEXT = "KEY_POSITION_NEXT";

	/**0 个人中心**/
	public static final int FRAGMENT_POSITION_USERCENTER = 0;
	/**1 游戏中心**/
	public static final int FRAGMENT_POSITION_GAMECENTER = 1;
	/**2其它**/
	public static final int FRAGMENT_POSITION_OTHER = 2;
	
	/** 1登录**/
	public static final int POSITION_LOGIN = 1;
	/**2 成员中心**/
	public static final int POSITION_USERCENTER = 2;
	/**3 游戏中心**/
	public static final int POSITION_GAMECENTER = 3;
	/**4 更改密码**/
	public static final int POSITION_CHANGE_PASSWORD = 4;
	/**5 密码验证**/
	public static final int POSITION_CHECK_PASSWORD = 5;
	/**6 绑定手机界面**/
	public static final int POSITION_BINDING_PHONE = 6;
	/**7 手机验证**/
	public static final int POSITION_CHECK_PHONE = 7;
	/**8 修改密保**/
	public static final int POSITION_SECURITYQUESTION_SET = 8;
	/**9 密保验证**/
	public static final int POSITION_CHECK_SECURITYQUESTION =9;
	/**10 找回密码**/
	public static final int POSITION_FORGET_PASS = 10;
	/**11 选择验证方式**/
	public static final int POSITION_SELECT_ANTH_METHOD = 11;
	/**12 支付选择界面**/
	public static final int POSITION_PAY_MAIN = 12;
	/**13 支付密码设置**/
	public static final int POSITION_SET_PAY_PASS = 13;
}
