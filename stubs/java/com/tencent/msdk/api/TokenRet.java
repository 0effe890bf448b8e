/*
 * Stand-in for Tencent MSDK's com.tencent.msdk.api.TokenRet: one token of a login
 * (type 1 access token, type 2 pay token).
 */
package com.tencent.msdk.api;

public class TokenRet {
	public int type;
	public String value;

	public TokenRet(int type, String value) {
		this.type = type;
		this.value = value;
	}
}
