package com.dh.platform.callback;

import com.dh.platform.entities.DHTransData;

/**
 * Result of a pay request: the transaction with the server's order id.
 */
public interface TransDataCallback {
    void onResult(DHTransData data);

    void onFailed(int errorNo, String msg);
}
