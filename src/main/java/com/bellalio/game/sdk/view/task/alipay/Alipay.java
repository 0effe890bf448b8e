/*
 * Builds and signs Alipay order strings. The constructor reads key=value settings from an asset
 * file. getOrderInfo joins the order fields with the notify URL, and sign signs that exact string
 * with the configured RSA private key. getSignType returns the matching sign_type field.
 */
package com.bellalio.game.sdk.view.task.alipay;

import android.app.Activity;
import android.util.Base64;

import com.bellalio.game.sdk.SdkManager;
import com.cd.ll.game.common.SdkUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝订单：按 assets/alipay.ini（partner、seller、rsa_private）生成订单串并用 RSA 签名。
 */
public class Alipay {
	private Map<String, String> settings = new HashMap<String, String>();

	public Alipay(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open("alipay.ini"), "UTF-8"));
			// Each line is split at its first "=" and both sides are trimmed; lines without "=" or
			// starting with it are skipped, and a repeated key keeps its last value.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				int index = line.indexOf("=");
				if (index > 0) {
					settings.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			}
		} catch (IOException e) {
			// A missing or unreadable file leaves settings empty or partial; getOrderInfo then
			// writes "null" for missing fields, and sign returns "".
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param n 1 榴莲币充值，2 游戏支付（决定支付宝通知的地址）
	 */
	public String getOrderInfo(String subject, String payCode, String money, String orderNum, int n) {
		// n == 1 selects the coin notify path; any other value, not only 2, selects the game path.
		String notifyUrl = (SdkManager.DEBUG ? SdkUrl.PAY_DOMAIN_TEST : SdkUrl.PAY_DOMAIN)
				+ (n == 1 ? "/sdk/coin/alipay/notify" : "/sdk/alipay/notify");
		// Values are quoted and joined with & in this fixed order; the string passed to sign must
		// be exactly the one sent with the signature.
		return "partner=\"" + settings.get("partner") + "\""
				+ "&seller_id=\"" + settings.get("seller") + "\""
				+ "&out_trade_no=\"" + orderNum + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + subject + "\""
				+ "&total_fee=\"" + money + "\""
				+ "&notify_url=\"" + notifyUrl + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\""
				+ "&it_b_pay=\"30m\"";
	}

	/** SHA1withRSA 签名，Base64；私钥无效时为空串。 */
	public String sign(String orderInfo) {
		try {
			// Base64.DEFAULT tolerates line breaks in the key text.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(
					settings.get("rsa_private"), Base64.DEFAULT));
			PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(privateKey);
			signature.update(orderInfo.getBytes("UTF-8"));
			// NO_WRAP keeps the signature on a single line.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			// 没有私钥，或私钥不是 Base64 的 PKCS8 RSA 私钥
			e.printStackTrace();
		}
		return "";
	}

	public String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
