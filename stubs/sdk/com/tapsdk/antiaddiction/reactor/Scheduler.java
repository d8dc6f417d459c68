/* Stand-in for the anti-addiction kit's reactor Scheduler: the place (thread) where a piece of work runs. */
package com.tapsdk.antiaddiction.reactor;

public interface Scheduler {
    void schedule(Runnable work);
}
