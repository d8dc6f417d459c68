/*
 * Mutable holder pairing a PayCallBackType outcome with its result string; both fields stay null
 * until their setters run.
 */
package com.dalvadex.pay.entities;

public class PayCallBackInfo {

	// 返回结果类型 
	private PayCallBackType callBackType;
	// 返回结果  
	private String result;
	
	public PayCallBackType getCallBackType() {
		return callBackType;
	}
	public void setCallBackType(PayCallBackType callBackType) {
		this.callBackType = callBackType;
	}
	
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
