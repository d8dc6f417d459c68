package com.dh.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.InitManager;
import com.dh.logsdk.log.Log;

/**
 * Framework entry. getConf gives the application's meta-data; init marks the framework ready,
 * fills CacheManager from the meta-data and runs the InitManager observers.
 */
public final class DHFramework {
    public static final Handler MAINLOOP_HANDLER = new Handler(Looper.getMainLooper());

    private static final DHFramework INSTANCE = new DHFramework();

    private final Conf conf = new Conf();

    private DHFramework() {
    }

    public static DHFramework getInstance() {
        return INSTANCE;
    }

    /**
     * DATA is loaded from the manifest on the first call with a Context; isInit() turns true at init.
     */
    public Conf getConf(Context context) {
        conf.load(context);
        return conf;
    }

    /**
     * Framework init; later calls do nothing.
     */
    public void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (conf) {
            conf.load(appContext);
            if (conf.initDone) {
                return;
            }
            conf.initDone = true;
        }
        Log.d("DHFramework init");
        InitManager.init(appContext);
    }

    /**
     * The framework configuration: DATA holds the application's meta-data.
     */
    public static final class Conf {
        public Bundle DATA = new Bundle();
        private boolean loaded;
        private boolean initDone;

        private Conf() {
        }

        public boolean isInit() {
            return initDone;
        }

        private synchronized void load(Context context) {
            if (loaded || context == null) {
                return;
            }
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    DATA = info.metaData;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DHFramework meta-data not found: " + e);
                return;
            }
            loaded = true;
            // Callers read some meta-data (dh_appId, dh_channelId) as text from CacheManager;
            // values already there (the loaded config) are kept.
            for (String key : DATA.keySet()) {
                Object value = DATA.get(key);
                if (value != null && CacheManager.getString(key).isEmpty()) {
                    CacheManager.put(key, String.valueOf(value));
                }
            }
        }
    }
}
