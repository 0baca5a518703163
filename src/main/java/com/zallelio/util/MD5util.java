/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * digits; a missing MD5 provider surfaces as an IOException.
 */
package com.zallelio.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/* Program name: MD5util.java
 * 功能:计算字符串的MD5(小写十六进制)，用作调用WebService的校验码
 */
public class MD5util {

	//返回text按UTF-8编码后的MD5，32位小写十六进制
	public static String getStringMD5String(String text) throws IOException {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] digest = md5.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking gives an int from 0 to 255, and %02x pads it to two digits, so 10 becomes
			// 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
