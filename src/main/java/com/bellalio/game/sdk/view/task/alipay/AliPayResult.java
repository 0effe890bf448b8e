/*
 * Extracts the status code from a raw Alipay result string. Null input or a string with no match
 * leaves the status null.
 */
package com.bellalio.game.sdk.view.task.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果，形如 resultStatus={9000};memo={...};result={...}。
 */
public class AliPayResult {
	/**
	 * Group 1 captures everything up to the first closing brace, so "resultStatus={9000};memo={}"
	 * gives "9000".
	 */
	private static final Pattern RESULT_STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");
	private String resultStatus;

	public AliPayResult(String rawResult) {
		if (rawResult != null) {
			Matcher matcher = RESULT_STATUS.matcher(rawResult);
			if (matcher.find()) {
				resultStatus = matcher.group(1);
			}
		}
	}

	/** 9000 支付成功，8000 处理中，其余为失败或取消；没有时为 null。 */
	public String getResultStatus() {
		return resultStatus;
	}
}
