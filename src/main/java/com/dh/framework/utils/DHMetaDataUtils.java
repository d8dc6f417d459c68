package com.dh.framework.utils;

import android.content.Context;
import android.os.Bundle;

import com.dh.framework.DHFramework;

/**
 * The application's meta-data; the same Bundle as DHFramework's conf DATA, never null.
 */
public final class DHMetaDataUtils {
    private DHMetaDataUtils() {
    }

    public static Bundle getMetaData(Context context) {
        return DHFramework.getInstance().getConf(context).DATA;
    }
}
