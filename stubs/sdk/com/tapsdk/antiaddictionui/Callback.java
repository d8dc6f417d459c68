/* Stand-in for the anti-addiction UI kit's Callback: one asynchronous result or error. */
package com.tapsdk.antiaddictionui;

public interface Callback<T> {
    void onSuccess(T result);

    void onError(Throwable throwable);
}
