/* Stand-in for the anti-addiction kit's reactor Action1: a one-argument callback. */
package com.tapsdk.antiaddiction.reactor.functions;

public interface Action1<T> {
    void call(T t);
}
