/*
 * Stand-in for Tencent MSDK's com.tencent.msdk.api.LoginRet: a login result or record
 * (flag 0 = success).
 */
package com.tencent.msdk.api;

import java.util.ArrayList;
import java.util.List;

public class LoginRet {
	public static final int TOKEN_ACCESS = 1;
	public static final int TOKEN_PAY = 2;

	public int flag = -1;
	public String desc = "";
	public int platform;
	public String open_id;
	public String pf;
	public String pf_key;
	public List<TokenRet> token = new ArrayList<TokenRet>();

	public String getAccessToken() {
		for (TokenRet tr : token) {
			if (tr.type == TOKEN_ACCESS) {
				return tr.value;
			}
		}
		return null;
	}
}
