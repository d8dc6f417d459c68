/* Stand-in for the anti-addiction kit's reactor Subscription: a handle that stops a pending result from being delivered. */
package com.tapsdk.antiaddiction.reactor;

public interface Subscription {
    boolean isUnsubscribed();

    void unsubscribe();
}
