// Stand-in for the Alipay client SDK's PayTask (com.alipay.sdk.app.PayTask): only the members the SDK calls.
// No payment is ever made: every order string is answered at once as cancelled by the user (resultStatus 6001), never as paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Synchronous; the caller runs it on a worker thread. */
    public String pay(String orderInfo, boolean showPayLoading) {
        return "resultStatus={6001};memo={user cancelled};result={}";
    }
}
