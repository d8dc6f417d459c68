/*
 * Splits a URL into the part before its first '?' and a decoded parameter map, and supplies the
 * UTF-8 encoding that PayParams and PayParamEncoder use for values.
 */
package com.dalvadex.pay.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 地址解析：基础地址（?之前的部分）与参数表（值已按UTF-8做URL解码）
 */
public final class UrlParser {

	private UrlParser() {
	}

	/**
	 * @return ? 之前的部分；url 为 null 时返回空串
	 */
	public static String getBaseUrl(String url) {
		if (url == null) {
			return "";
		}
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}

	/**
	 * @return 参数表，从不为 null；无参数时为空表
	 */
	public static Map<String, String> getParams(String url) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (url == null) {
			return map;
		}
		int q = url.indexOf('?');
		if (q < 0) {
			return map;
		}
		String query = url.substring(q + 1);
		// Anything after '#' is a fragment and is dropped before the pairs are read.
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			// A pair without '=' maps to an empty value, and a repeated key keeps its first
			// position with the last value, so "x?a=1&b&a=2#f" gives {a=2, b=""}.
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(key), decode(value));
		}
		return map;
	}

	/**
	 * URL编码（UTF-8），null 记为空串
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback is not
			// expected to run.
			return value;
		}
	}

	// 解码失败（如不成对的%）时保留原文
	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		} catch (IllegalArgumentException e) {
			return value;
		}
	}
}
