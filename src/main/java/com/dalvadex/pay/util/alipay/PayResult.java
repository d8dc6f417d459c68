/*
 * Pulls the text between "resultStatus={" and the next '}' out of a raw result, so
 * "resultStatus={42};memo={}" gives "42"; if either marker is missing, the status stays null.
 */
package com.dalvadex.pay.util.alipay;

/**
 * 支付宝同步返回结果：resultStatus={X};memo={Y};result={Z}
 */
public class PayResult {

	private static final String STATUS_PREFIX = "resultStatus={";

	private String resultStatus;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		int start = rawResult.indexOf(STATUS_PREFIX);
		if (start < 0) {
			return;
		}
		start += STATUS_PREFIX.length();
		int end = rawResult.indexOf('}', start);
		if (end < 0) {
			return;
		}
		resultStatus = rawResult.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
