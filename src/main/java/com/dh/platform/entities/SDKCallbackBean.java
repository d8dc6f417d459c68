package com.dh.platform.entities;

/**
 * The error report logged with a failed order (Gson).
 */
public class SDKCallbackBean {
    private String result;
    private String errCode;
    private String errMsg;

    public void setResult(String result) {
        this.result = result;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
