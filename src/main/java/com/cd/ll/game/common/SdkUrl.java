/*
 * Collects base domains and endpoint paths for the SDK's three server modules: user, pay and ad.
 * Each module has a stable domain and a test domain on port 8081. The request clients in this
 * package extend this class and build a full URL by appending one of the path constants to a
 * domain. Every domain ends in index.php and every path begins with a slash, so USER_DOMAIN plus
 * USER_LOGIN gives the user domain followed by /sdk/login with exactly one slash between them.
 * Path constants hold no domain, so the same path can be sent to either the stable or the test
 * server.
 */
package com.cd.ll.game.common;

//请求sdk公共域名

public class SdkUrl {
	
	//****************stable
	public static final String USER_DOMAIN="http://user.gamesdk.example/index.php";
	/**
	 * Stable ad base, used by TwitterRestAdClient whenever its istest flag is false;
	 * AD_DOMAIN_TEST takes its place when the flag is true.
	 */
	public static final String AD_DOMAIN="http://adv.gamesdk.example/index.php";
	/**
	 * Stable pay base, chosen by TwitterRestPayClient when istest is false; PAY_DOMAIN_TEST on
	 * port 8081 is used otherwise.
	 */
	public static final String PAY_DOMAIN="http://pay.gamesdk.example/index.php";
	
	
//****************dev user模块
		public static final String USER_DOMAIN_TEST="http://test.user.gamesdk.example:8081/index.php";
	//1.注册
		public static final String USER_REGIST_ONE = "/sdk/regist2";
	//1.注册成功后更新密码接口
		public static final String USER_REGIST_SUCC_UPDATE_PASS = "/sdk/regist2/update";
	//2.登陆
		public static final String USER_LOGIN = "/sdk/login";
	//3.用户信息获取
		public static final String USER_GET_USER_INFO = "/sdk/userinfo";
	//4.用户修改密码
		public static final String USER_UPDATE_PASSWORD = "/sdk/user/update_password";
	//5.用户验证当前密码
		public static final String USER_CHECK_PASSWORD = "/sdk/user/check_password";
	//6.用户获取手机验证码
		public static final String USER_GET_PHONE_CODE = "/sdk/user/get_phone_code";
	//7.用户手机验证码验证验证码是否正确
		public static final String USER_AUTH_PHONE_CODE = "/sdk/user/auth_phone_code";
	//8.用户登录成功后记录log信息
		public static final String USER_LOGIN_LOG = "/sdk/login/log";
	//9.用户设置支付密码
		public static final String USER_SET_PAY_PASSWORD = "/sdk/user/set_pay_password";
	//10.获取游戏分区接口
		public static final String USER_GAME_CHANNEL = "/sdk/gamechannel";
	//11.获取问题接口
		public static final String USER_GET_QUESTION = "/sdk/question/all";
	//12.设置密保,密保修改
		public static final String USER_SET_QUESTION = "/sdk/question/set";
	//13.获取已设置密保
		public static final String USER_GET_MY_QUESTION = "/sdk/question/my_question";
	//14.验证密保
		public static final String USER_CHECK_QUESTION = "/sdk/question/check";
	//15.验证激活
	    public static final String USER_ACTIVATION = "/sdk/activation";
	//16.用户登陆提交手机号码获取验证码 
		public static final String USER_LOGIN_GET_PHONE = "/sdk/login/get_phone_code";
	//17.用户登陆获取验证码验证码校验 
		public static final String USER_LOGIN_AUTH_PHONE = "/sdk/login/auth_phone_code";
	//18.获取密码正确类型，也就是权重 
		public static final String USER_CHECK_PASS_TYPE = "/sdk/password/type";
	//19.用户设置密码，是在密码加强策略情况下显示 
		public static final String USER_PASS_SET_PASS = "/sdk/password/set";
	//20.提交手机号码获取验证码用于用户设置密码加强策略   
		public static final String USER_PASS_GET_PHONE = "/sdk/phonecode/get";
	//21.获取验证码验证码校验，用于用户设置密码加强策略  
		public static final String USER_PASS_AUTH_PHONE = "/sdk/phonecode/auth";
	
	//****************dev pay模块
		public static final String PAY_DOMAIN_TEST="http://test.pay.gamesdk.example:8081/index.php";
	//1. 小额代付
		public static final String PAY_MAIN_PLACE_ORDER = "/sdk/order";
	//2. 查询支付方式
		public static final String PAY_INDEX = "/sdk/index";
	//3. 轮询查询支付信息
		public static final String PAY_MSG = "/sdk/check/user";
	//4. 支付获取短信验证码
		public static final String PAY_SMS_GAME_GET_PAY_CODE = "/sms/paycode";
	//5. 点卡支付  氪石支付下单
		public static final String PAY_COIN_ORDER = "/sdk/coin/placeorder";
	//6. 点卡支付  易宝下单
		public static final String PAY_COIN_YEEPAY = "/sdk/coin/yeepay";
	//7. 点卡支付  骏网卡下单
		public static final String PAY_COIN_TENPAY = "/sdk/coin/tenpay";
	//8. 点卡支付  查询用户是否存在
		public static final String PAY_COIN_CHECK_USER = "/sdk/coin/check/user";
	//9. 点卡支付  兑换游戏币
		public static final String PAY_GAME_USER_COIN = "/sdk/game/coin";
	//10. 游戏中心
		public static final String PAY_GAME_CENTER = "/sdk/game/center";
	//11. 游戏短信p盾回调
		public static final String PAY_SMS_SUCCESS = "/sms/succ";
	
	//****************dev ad模块
		public static final String AD_DOMAIN_TEST="http://test.adv.gamesdk.example:8081/index.php";
	//1.广告刷新
		public static final String AD_SDK_MESSAGESCROLL = "/sdk/messagescroll";
		
	//****************Tencent模块
		public static final String TENCENT_MSDK_LOGIN = "/sdk/msdk/login";
		/**
		 * The two Tencent paths have no domain of their own in this class and use different
		 * prefixes, /sdk/msdk and /tencen_msdk, so the full route depends on which base a client
		 * joins them to.
		 */
		public static final String TENCENT_UNIPAY_GET_BALANCE = "/tencen_msdk/mpay/get_balance_m";		
}
