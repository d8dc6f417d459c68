/*
 * Turns a PayInfo into the cashier query string, writing all thirteen fields in a fixed order
 * under literal lowercase keys, even when a value is empty.
 */
package com.dalvadex.pay.util;

import com.dalvadex.pay.entities.PayInfo;

/**
 * 把支付信息编码成收银台地址的参数串：k=v&k=v（值按UTF-8做URL编码，null 记为空串）
 */
public final class PayParamEncoder {

	private PayParamEncoder() {
	}

	public static String encode(PayInfo payInfo) {
		StringBuilder sb = new StringBuilder();
		// Int fields are always written, so an unset app id still appears as appid=0.
		append(sb, "appid", String.valueOf(payInfo.getAppId()));
		append(sb, "mainchannel", String.valueOf(payInfo.getMainChannel()));
		append(sb, "secochannel", String.valueOf(payInfo.getSecoChannel()));
		append(sb, "accountid", payInfo.getAccountId());
		append(sb, "token", payInfo.getToken());
		append(sb, "serverid", payInfo.getServerId());
		append(sb, "roleid", payInfo.getRoleId());
		append(sb, "rolename", payInfo.getRoleName());
		append(sb, "productid", payInfo.getProductId());
		append(sb, "productname", payInfo.getProductName());
		append(sb, "price", String.valueOf(payInfo.getPrice()));
		append(sb, "cporderid", payInfo.getCpOrderId());
		append(sb, "memo", payInfo.getMemo());
		return sb.toString();
	}

	private static void append(StringBuilder sb, String key, String value) {
		if (sb.length() > 0) {
			sb.append('&');
		}
		// Keys are fixed ASCII names and go in raw; values pass through UrlParser.encode, so a
		// role name "A B" becomes rolename=A+B.
		sb.append(key).append('=').append(UrlParser.encode(value));
	}
}
