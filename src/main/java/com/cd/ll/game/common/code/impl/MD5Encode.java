/*
 * Two chained MD5 hashes: the first over the text with the key appended, the second over that
 * digest plus the text, cut to 16 characters.
 */
package com.cd.ll.game.common.code.impl;

import com.cd.ll.game.common.util.Md5;

/**
 * 密码发送前的编码：48 位十六进制，同一输入总得到同一结果。
 */
public class MD5Encode {

	/**
	 * @param key 附加的密钥，可为 null
	 */
	public String authEncode(String plain, String key) {
		String first = Md5.MD5(key == null ? plain : plain + key);
		return first + Md5.MD5(first + plain).substring(0, 16);
	}
}
