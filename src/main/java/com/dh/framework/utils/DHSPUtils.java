/*
 * Opens private-mode SharedPreferences files by name through the application context; each
 * getInstance call builds a new holder.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences files of the application, by name.
 */
public final class DHSPUtils {
    private final Context appContext;

    private DHSPUtils(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when there is no application context, so appContext is
        // non-null for any non-null argument.
        this.appContext = app != null ? app : context;
    }

    public static DHSPUtils getInstance(Context context) {
        return new DHSPUtils(context);
    }

    public SharedPreferences getSharedPreferences(String name) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
