/*
 * Collects form fields in insertion order and joins them into one body, URL-encoding both keys and
 * values.
 */
package com.dalvadex.pay.ui;

import com.dalvadex.pay.util.UrlParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST 表单参数（按加入顺序），getParamString 给出 application/x-www-form-urlencoded 的请求体
 */
public class PayParams {

	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		// Putting a key again replaces its value but keeps its first position in the body.
		params.put(key, value);
	}

	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(UrlParser.encode(entry.getKey())).append('=').append(UrlParser.encode(entry.getValue()));
		}
		return sb.toString();
	}
}
