/*
 * Stand-in for the Shanyan one-tap login SDK's NetworkSwitcher: asks the system for a mobile-data
 * network for at most timeoutMs milliseconds and binds the process to it when one comes up.
 */
package com.chuanglan.shanyan_sdk.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

public class NetworkSwitcher {
    private static final NetworkSwitcher INSTANCE = new NetworkSwitcher();

    public static NetworkSwitcher getInstance() {
        return INSTANCE;
    }

    public void requestMobileNetwork(Context ctx, long timeoutMs) {
        final ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        try {
            cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    cm.bindProcessToNetwork(network);
                }
            }, (int) Math.max(1, Math.min(timeoutMs, Integer.MAX_VALUE)));
        } catch (RuntimeException e) {
            Log.w("NetworkSwitcher", "mobile network request failed: " + e);
        }
    }
}
