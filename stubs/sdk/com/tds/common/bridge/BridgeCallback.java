/* Stand-in for the TDS bridge's BridgeCallback: the engine side receives each bridge result as one JSON string. */
package com.tds.common.bridge;

public interface BridgeCallback {
    void onResult(String result);
}
