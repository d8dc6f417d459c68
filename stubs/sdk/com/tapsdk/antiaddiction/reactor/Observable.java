/*
 * Stand-in for the anti-addiction kit's reactor Observable, in its smallest working form: a single
 * value computed by a Callable on the subscribeOn scheduler and handed to the subscriber on the
 * observeOn scheduler (both default to the calling thread). A thrown exception goes to onError.
 */
package com.tapsdk.antiaddiction.reactor;

import com.tapsdk.antiaddiction.reactor.functions.Action1;

import java.util.concurrent.Callable;

public class Observable<T> {
    private static final Scheduler IMMEDIATE = new Scheduler() {
        @Override
        public void schedule(Runnable work) {
            work.run();
        }
    };

    private final Callable<T> source;
    private final Scheduler subscribeOn;
    private final Scheduler observeOn;

    private Observable(Callable<T> source, Scheduler subscribeOn, Scheduler observeOn) {
        this.source = source;
        this.subscribeOn = subscribeOn;
        this.observeOn = observeOn;
    }

    public static <T> Observable<T> fromCallable(Callable<T> source) {
        return new Observable<T>(source, IMMEDIATE, IMMEDIATE);
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<T>(source, scheduler, observeOn);
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<T>(source, subscribeOn, scheduler);
    }

    public Subscription subscribe(final Action1<T> onNext, final Action1<Throwable> onError) {
        return subscribe(new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                onError.call(e);
            }

            @Override
            public void onNext(T t) {
                onNext.call(t);
            }
        });
    }

    public Subscription subscribe(final Subscriber<T> subscriber) {
        subscribeOn.schedule(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    value = source.call();
                } catch (final Throwable e) {
                    deliver(subscriber, null, e);
                    return;
                }
                deliver(subscriber, value, null);
            }
        });
        return subscriber;
    }

    private void deliver(final Subscriber<T> subscriber, final T value, final Throwable error) {
        observeOn.schedule(new Runnable() {
            @Override
            public void run() {
                if (subscriber.isUnsubscribed()) {
                    return;
                }
                if (error != null) {
                    subscriber.onError(error);
                } else {
                    subscriber.onNext(value);
                    subscriber.onCompleted();
                }
                subscriber.unsubscribe();
            }
        });
    }
}
