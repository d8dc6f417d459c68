/*
 * Tests whether text parses as an int; null, empty or out-of-range text such as 2147483648 gives
 * false.
 */
package com.dalvadex.pay.util;

public final class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * @return true 当且仅当 Integer.valueOf 能解析该字符串
	 */
	public static boolean isNum(String str) {
		if (str == null) {
			return false;
		}
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
