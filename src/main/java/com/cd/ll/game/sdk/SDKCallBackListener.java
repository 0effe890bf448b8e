package com.cd.ll.game.sdk;

/**
 * 游戏接收SDK结果的回调：101/103 初始化，210/211 登录，223/222/221 支付。
 */
public interface SDKCallBackListener {

	void callBack(int code, String msg);
}
