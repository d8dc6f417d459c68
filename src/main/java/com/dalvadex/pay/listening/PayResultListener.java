package com.dalvadex.pay.listening;

/**
 * T is the success payload type. Failures carry only a numeric code and a message.
 */
public interface PayResultListener<T> {
	
    /**
     * 操作成功操作 T
     */
    void OnSuccess(T result);
    
    /**
     * 操作失败 errorCode=错误码, errMsg=错误信息
     */
    void OnFailure(int errorCode, String errMsg);
}
