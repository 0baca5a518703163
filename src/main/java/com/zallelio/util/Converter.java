package com.zallelio.util;

/* Program name: Converter.java
 * 功能:数值转换，二进制值转压缩BCD码
 */
public class Converter {

	//0..99的数值转压缩BCD码，如59转为0x59
	public static int HextoBCD(int value) {
		// Tens go to the high nibble, units to the low; only 0..99 give valid BCD, as 123 would
		// give 0xC3.
		return ((value / 10) << 4) | (value % 10);
	}
}
