/*
 * Holds the CacheManager.Observer list and runs it once, sorted by initType, when init is called.
 * Setting initContext both marks init as done and lets registerObserver run a late observer at
 * once with that same context. The lock only guards the list and the context, so observers always
 * run outside it.
 */
package com.dh.framework.manager;

import android.content.Context;

import com.dh.logsdk.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the observers that run at framework init (DHFramework.init). An observer registered after
 * init has run is run at once.
 */
public final class InitManager {
    private static final List<CacheManager.Observer> OBSERVERS = new ArrayList<CacheManager.Observer>();
    /**
     * Non-null once init has run; it serves as the done flag.
     */
    private static Context initContext;

    private InitManager() {
    }

    public static void registerObserver(CacheManager.Observer observer) {
        if (observer == null) {
            return;
        }
        Context ctx;
        synchronized (InitManager.class) {
            OBSERVERS.add(observer);
            // Runs outside the lock. Unlike the loop in init, a late observer's exception is not
            // caught here.
            ctx = initContext;
        }
        if (ctx != null) {
            Log.d("InitManager run late observer type " + observer.initType());
            observer.init(ctx);
        }
    }

    /**
     * Runs every registered observer once, in ascending initType order. Called by DHFramework.init.
     */
    public static void init(Context context) {
        List<CacheManager.Observer> toRun;
        synchronized (InitManager.class) {
            if (initContext != null) {
                return;
            }
            initContext = context;
            // The snapshot lets observers registered during the loop avoid disturbing the
            // iteration. Those observers see initContext set and run themselves.
            toRun = new ArrayList<CacheManager.Observer>(OBSERVERS);
        }
        Collections.sort(toRun, new Comparator<CacheManager.Observer>() {
            @Override
            public int compare(CacheManager.Observer a, CacheManager.Observer b) {
                // Collections.sort is stable, so observers with equal initType keep their
                // registration order.
                return Integer.compare(a.initType(), b.initType());
            }
        });
        for (CacheManager.Observer observer : toRun) {
            Log.d("InitManager run observer type " + observer.initType());
            // A failing observer is logged, and the rest still run.
            try {
                observer.init(context);
            } catch (RuntimeException e) {
                Log.e("InitManager observer failed: " + e);
            }
        }
    }
}
