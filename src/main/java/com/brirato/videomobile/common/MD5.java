/*
 * Computes MD5 digests of UTF-8 strings and formats byte arrays as hex.
 */
package com.brirato.videomobile.common;

import java.security.MessageDigest;

public class MD5 {

	public byte[] getMD5(String str) {
		try {
			return MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** 字节转小写十六进制字符串 */
	public static String byte2string(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff prints a byte such as -1 as ff rather than a sign-extended value.
			// A 16-byte digest gives 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
