package com.dh.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.dh.api.base.DHBaseInterface;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHUnionUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.callback.LoginCallback;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.session.LoginPayManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The DH platform host. It owns the LoginPayManager, runs order retries on its transaction thread,
 * loads the plug-ins com.dh.platform.channel.&lt;name&gt;.DHPlatform2&lt;name&gt; named in the conf
 * key "dh_plugins", starts the framework (which runs the plug-ins' init observers), and hands pays
 * to its interceptor plug-in; a channel login through it keeps the session in CacheManager.
 */
public class DHPlatform {
    private static final DHPlatform INSTANCE = new DHPlatform();

    private final LoginPayManager sdkCfg = new LoginPayManager();
    private final ExecutorService transThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "dh-trans");
            t.setDaemon(true);
            return t;
        }
    });
    private DHBaseInterface interceptor;

    private DHPlatform() {
    }

    public static DHPlatform getInstance() {
        return INSTANCE;
    }

    public LoginPayManager getSDKCfg() {
        return sdkCfg;
    }

    /**
     * Runs the task on the transaction thread (tasks may sleep between retries).
     */
    public void executeTransThread(Runnable runnable) {
        transThread.execute(runnable);
    }

    /**
     * Host start-up: loads the configured plug-ins, then initialises the framework.
     */
    public void init(Activity activity) {
        String plugins = DHFramework.getInstance().getConf(activity).DATA.getString("dh_plugins", "");
        for (String name : plugins.split(",")) {
            if (!TextUtils.isEmpty(name.trim())) {
                loadPlugin(name.trim());
            }
        }
        DHFramework.getInstance().init(activity);
    }

    /**
     * Loads the plug-in of that name. Returns it, or null when it is missing or cannot start.
     */
    public Object loadPlugin(String name) {
        Object plugin;
        try {
            plugin = DHUnionUtils.getPlatformUnionImpl(name);
        } catch (Throwable t) {
            // e.g. a plug-in whose native library is missing fails in its static initializer
            Log.e("plugin " + name + " failed to load: " + t);
            return null;
        }
        if (plugin == null) {
            Log.e("plugin " + name + " not found");
            return null;
        }
        try {
            Object version = plugin.getClass().getMethod("sdkVersion").invoke(plugin);
            Log.d("plugin " + name + " loaded, sdkVersion " + version);
        } catch (Exception e) {
            Log.d("plugin " + name + " loaded");
        }
        if (plugin instanceof DHBaseInterface) {
            interceptor = (DHBaseInterface) plugin;
        }
        return plugin;
    }

    /**
     * Channel login through the LoginPayManager. On success the platform keeps the session in
     * CacheManager ("accountid", "token"), where the pay-type request and the web pay link read it.
     */
    public void login(Activity activity, JsonObject loginData, final LoginCallback callback) {
        sdkCfg.login(activity, loginData, new LoginCallback() {
            @Override
            public void onResult(DHPlatformLoginResult result) {
                CacheManager.put("accountid", TextUtils.isEmpty(result.accountid) ? result.guestid : result.accountid);
                CacheManager.put("token", result.token);
                callback.onResult(result);
            }

            @Override
            public void onFailed(int code, String msg) {
                callback.onFailed(code, msg);
            }
        });
    }

    /**
     * Pays through the interceptor plug-in when one is loaded, else through the union itself.
     * Results: callback.onDALVADEXResult(2, 0 = paid | 1 = failed, data).
     */
    public void pay(Activity activity, IDHPlatformUnion union, DHPlatformPayInfo payInfo, IDHSDKCallback callback) {
        if (interceptor != null) {
            interceptor.intercepor(activity, union, "pay", callback, 2, 0, new Gson().toJson(payInfo));
        } else {
            union.pay(activity, payInfo, callback);
        }
    }
}
