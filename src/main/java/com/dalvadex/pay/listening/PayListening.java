/*
 * Listener for PayCallBackInfo results whose success and failure handlers both do nothing.
 */
package com.dalvadex.pay.listening;

import com.dalvadex.pay.entities.PayCallBackInfo;

public class PayListening implements PayResultListener<PayCallBackInfo> {

	@Override
	public void OnSuccess(PayCallBackInfo result) {}

	@Override
	public void OnFailure(int errorCode, String errMsg) {}

}
