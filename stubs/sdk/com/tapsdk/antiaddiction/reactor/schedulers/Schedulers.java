/* Stand-in for the anti-addiction kit's reactor Schedulers: io() runs work on a pool of background threads. */
package com.tapsdk.antiaddiction.reactor.schedulers;

import com.tapsdk.antiaddiction.reactor.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Schedulers {
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "anti-addiction-io");
        t.setDaemon(true);
        return t;
    });

    private static final Scheduler IO_SCHEDULER = new Scheduler() {
        @Override
        public void schedule(Runnable work) {
            IO.execute(work);
        }
    };

    public static Scheduler io() {
        return IO_SCHEDULER;
    }
}
