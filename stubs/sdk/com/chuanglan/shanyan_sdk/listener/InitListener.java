/* Stand-in for the Shanyan one-tap login SDK's InitListener: the outcome of init (1022 ready, 1003 no app id). */
package com.chuanglan.shanyan_sdk.listener;

public interface InitListener {
    void getInitStatus(int code, String result);
}
