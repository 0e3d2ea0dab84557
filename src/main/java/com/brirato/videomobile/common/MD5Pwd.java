/*
 * Returns the lowercase hex MD5 of a string, which is always 32 characters.
 */
package com.brirato.videomobile.common;

public class MD5Pwd {

	public String MD5Encode(String str) {
		MD5 md5 = new MD5();
		return MD5.byte2string(md5.getMD5(str));
	}
}
