/* Stand-in for the anti-addiction kit's reactor AndroidSchedulers: mainThread() posts work to the main looper. */
package com.tapsdk.antiaddiction.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.antiaddiction.reactor.Scheduler;

public class AndroidSchedulers {
    private static final Scheduler MAIN = new Scheduler() {
        @Override
        public void schedule(Runnable work) {
            new Handler(Looper.getMainLooper()).post(work);
        }
    };

    public static Scheduler mainThread() {
        return MAIN;
    }
}
