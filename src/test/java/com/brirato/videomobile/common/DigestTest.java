/*
 * Checks the digest and cipher helpers against fixed expected outputs: MD5 hex from both MD5
 * helpers, and AESForNodejs against a reference ciphertext.
 */
package com.brirato.videomobile.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestTest {

	@Test
	public void md5HexOfBothHelpers() {
		assertEquals("5d41402abc4b2a76b9719d911017c592", MD5.byte2string(new MD5().getMD5("hello")));
		// The hex case of MD5Encode is not assumed; the result is upper-cased before comparing.
		assertEquals("D89F3A35931C386956C1A402A8E09941", new MD5Pwd().MD5Encode("10001").toUpperCase());
	}

	/** echo -n TEXT | openssl enc -aes-128-ecb -nosalt -md md5 -pass pass:commkey123 | xxd -p */
	@Test
	public void aesMatchesOpensslForTheNodeScheme() throws Exception {
		assertEquals("aace3f86418466b5125abc94f6b0e3839af782027d745609280509aacd6df410"
				+ "917351c87de679e78d80074660c6f922",
				AESForNodejs.encrypt("{\"uid\":\"10001\",\"password\":\"abc\"}", "commkey123"));
	}
}
