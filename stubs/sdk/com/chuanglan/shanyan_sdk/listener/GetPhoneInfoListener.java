/* Stand-in for the Shanyan one-tap login SDK's GetPhoneInfoListener: the number pre-fetch (1022 with {telecom, number, protocolName, protocolUrl}). */
package com.chuanglan.shanyan_sdk.listener;

public interface GetPhoneInfoListener {
    void getPhoneInfoStatus(int code, String result);
}
