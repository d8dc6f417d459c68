package com.dh.platform.callback;

import com.dh.platform.entities.DHPlatformOrderResult;

/**
 * Result of an order request, an order verification or a CP order.
 */
public interface OrderCallback {
    void onResult(DHPlatformOrderResult orderResult);

    void onFailed(int errorNo, String msg);
}
