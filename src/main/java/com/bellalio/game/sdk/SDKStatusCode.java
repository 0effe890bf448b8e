package com.bellalio.game.sdk;

/**
 * 回调状态码
 */
public class SDKStatusCode {

	// 初始化
	/** 初始化成功 */
	public static final int INIT_SUCCESS = 10;
	/** 初始化错误 */
	public static final int INIT_ERROR = 20;
	/** 初始化成功 */
	public static final int INIT_SUCC = 101;
	/** 初始化失败 */
	public static final int INIT_FAIL = 103;
	
	// 登陆
	/** 登陆成功 */
	public static final int LOGIN_SUCCESS = 210;
	/** 登陆失败 */
	public static final int LOGIN_ERROR = 211;
	/** 取消登陆 */
	public static final int LOGIN_CANCEL = 212;

	// 支付
	/** 支付成功 */
	public static final int PAY_SUCCESS = 223;
	/** 取消支付 */
	public static final int PAY_CANCEL = 221;
	/** 支付错误 */
	public static final int PAY_ERROR = 222;
}
