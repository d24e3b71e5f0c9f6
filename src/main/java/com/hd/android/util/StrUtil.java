/*
 * Concatenates values and parses integers, giving 0 when parsing fails.
 */
package com.hd.android.util;

/**
 * 字符串工具
 */
public class StrUtil {

	/** 把各参数依次拼接成一个字符串 */
	public static String appendString(Object... strs) {
		StringBuilder sb = new StringBuilder();
		for (Object s : strs) {
			sb.append(s);
		}
		return sb.toString();
	}

	/** 字符串转整数，不是数字时返回0 */
	public static int stringToNum(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
