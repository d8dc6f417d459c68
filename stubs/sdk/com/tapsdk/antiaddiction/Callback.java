/* Stand-in for the anti-addiction core kit's Callback: one asynchronous result or error. */
package com.tapsdk.antiaddiction;

public interface Callback<T> {
    void onSuccess(T result);

    void onError(Throwable throwable);
}
