/*
 * Encrypts a UTF-8 string under a key derived from a password string and returns the ciphertext as
 * lowercase hex.
 */
package com.brirato.videomobile.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与Node.js的 crypto.createCipher('aes-128-ecb', key) 相同的加密：
 * 密钥为key的MD5，PKCS5填充，结果为十六进制
 */
public class AESForNodejs {

	public static String encrypt(String plainText, String key) throws Exception {
		// The 16-byte MD5 digest makes this AES-128. Padding fills whole 16-byte blocks, so 5
		// plaintext bytes give one block and 32 hex characters.
		return MD5.byte2string(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes("UTF-8")));
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(new MD5().getMD5(key), "AES"));
		return cipher;
	}
}
