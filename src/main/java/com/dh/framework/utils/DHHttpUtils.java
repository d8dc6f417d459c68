/*
 * Runs form-encoded GET and POST requests on a shared daemon thread pool with HttpURLConnection.
 * request copies the params, reports onStart on the main thread, and then retries execute on a
 * worker. deliver posts the final Result to the callback on the main thread. Result carries either
 * a UTF-8 body with a 2xx status or an error with the HTTP status, or -1 when no response was
 * received.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.os.Looper;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.logsdk.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP requests. Each runs on a background thread; the callback's onStart, onSuccess (the body
 * as a String) and onFailure are run on the main thread.
 */
public final class DHHttpUtils {
    /**
     * Used by post, which also makes a single attempt. get takes its own timeout and tries.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 15;

    /**
     * Each concurrent request gets a thread, and idle ones are reused. Daemon threads do not keep
     * the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "dh-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    private DHHttpUtils() {
    }

    /**
     * POST with the params as a form (UTF-8).
     */
    public static void post(Context context, String url, ConcurrentHashMap<String, String> params,
                            DHHttpCallBack<?> callBack) {
        request("POST", url, params, callBack, DEFAULT_TIMEOUT_SECONDS, 1);
    }

    /**
     * GET with the params in the query; timeoutSeconds for connect and read, tries the number of
     * attempts before a failure is reported.
     */
    public static void get(Context context, String url, ConcurrentHashMap<String, String> params,
                           DHHttpCallBack<?> callBack, int timeoutSeconds, int tries) {
        request("GET", url, params, callBack, timeoutSeconds, tries);
    }

    private static void request(final String method, final String url, Map<String, String> params,
                                final DHHttpCallBack<?> callBack, final int timeoutSeconds, final int tries) {
        // The copy is taken on the caller thread, so later changes to params do not reach the
        // request. It keeps the order in which the ConcurrentHashMap iterates.
        final Map<String, String> form = params == null
                ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(params);
        if (callBack != null) {
            // On the main thread, onStart runs before the request is queued, so the loading dialog
            // is up before any result can arrive.
            onMain(new Runnable() {
                @Override
                public void run() {
                    callBack.onStart();
                }
            });
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                // tries of 0 or less still makes one attempt. With tries=3, there are up to three
                // attempts back to back with no delay, and the last failure is the one delivered.
                for (int attempt = 0; attempt < Math.max(1, tries); attempt++) {
                    result = execute(method, url, form, timeoutSeconds);
                    // A non-2xx status is also an error here, so it is retried like a network
                    // failure.
                    if (result.error == null) {
                        break;
                    }
                }
                deliver(callBack, result);
            }
        });
    }

    private static Result execute(String method, String url, Map<String, String> form, int timeoutSeconds) {
        Log.d("http " + method + " " + url);
        HttpURLConnection conn = null;
        try {
            String query = encode(form);
            String target = url;
            if ("GET".equals(method) && query.length() > 0) {
                target = url + (url.contains("?") ? "&" : "?") + query;
            }
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod(method);
            // Seconds converted to milliseconds. The same limit applies to connecting and to each
            // read.
            conn.setConnectTimeout(timeoutSeconds * 1000);
            conn.setReadTimeout(timeoutSeconds * 1000);
            conn.setUseCaches(false);
            if ("POST".equals(method)) {
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Sends an exact Content-Length equal to the UTF-8 byte count, which can differ
                // from the string length.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            if (status >= 200 && status < 300) {
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new Result(read(conn.getInputStream()), null, status);
            }
            InputStream err = conn.getErrorStream();
            String text = err == null ? "" : read(err);
            // Keeps the real HTTP status and puts the error body text into the message that
            // onFailure receives as strMsg.
            return new Result(null, new IOException("HTTP " + status + " " + text), status);
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a timeout or a refused connection lands here with status -1.
            return new Result(null, e, -1);
        } finally {
            // Runs after the body has been read, so the stream is consumed before the connection
            // closes.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(final DHHttpCallBack<?> callBack, final Result result) {
        if (callBack == null) {
            return;
        }
        // The body handed to onSuccess is always a String.
        final DHHttpCallBack<Object> cb = (DHHttpCallBack<Object>) callBack;
        DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (result.error == null) {
                    cb.onSuccess(result.body);
                } else {
                    // A null exception message reaches onFailure as the text "null".
                    cb.onFailure(result.error, result.status, String.valueOf(result.error.getMessage()));
                }
            }
        });
    }

    private static void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            DHFramework.MAINLOOP_HANDLER.post(runnable);
        }
    }

    /**
     * URLEncoder gives form encoding, so a space becomes + and & becomes %26. Example: {a=x y}
     * gives a=x+y.
     */
    private static String encode(Map<String, String> form) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded only after every chunk is collected, so a multi-byte character split across
            // 4096-byte reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Exactly one of body and error is non-null. status is -1 when no HTTP response was received.
     */
    private static final class Result {
        final String body;
        final Exception error;
        final int status;

        Result(String body, Exception error, int status) {
            this.body = body;
            this.error = error;
            this.status = status;
        }
    }
}
