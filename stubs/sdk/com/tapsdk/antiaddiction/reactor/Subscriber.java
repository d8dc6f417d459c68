/*
 * Stand-in for the anti-addiction kit's reactor Subscriber: receives one Observable's outcome
 * (onNext then onCompleted, or onError) unless it was unsubscribed first.
 */
package com.tapsdk.antiaddiction.reactor;

public abstract class Subscriber<T> implements Subscription {
    private volatile boolean unsubscribed;

    public abstract void onCompleted();

    public abstract void onError(Throwable e);

    public abstract void onNext(T t);

    @Override
    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    @Override
    public void unsubscribe() {
        unsubscribed = true;
    }
}
