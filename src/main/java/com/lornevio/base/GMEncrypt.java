/*
 * Decodes a Base64 string with default flags and reads the resulting bytes as UTF-8 text.
 */
package com.lornevio.base;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class GMEncrypt {
	/**
	 * 解码游戏传入的GMKey（Base64编码的JSON）
	 */
	public static String Base64Decoding(String str) {
		return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
