package com.dh.api.base;

import android.content.Context;

import com.dh.callback.IDHSDKCallback;

/**
 * An interceptor plug-in: the platform hands it a call (method) with the channel's union as obj and
 * the call's data as JSON; the plug-in reports through the callback with the given requestCode.
 */
public interface DHBaseInterface {
    void intercepor(Context context, Object obj, String method, IDHSDKCallback callback, int requestCode,
            int returnCode, String data);
}
