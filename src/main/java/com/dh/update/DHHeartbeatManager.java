/*
 * Runs a periodic login report on the main-looper handler. autoStart reads accountid and token
 * from the login JSON, builds a Runnable that sends one request and reschedules itself, and posts
 * it at once. Starting, stopping and the currency check share the static beat and run fields under
 * the class lock. Every stop bumps run, and each request carries the run it was sent in, so
 * answers from an earlier start never reach the callback. Failures are only logged and do not stop
 * the schedule.
 */
package com.dh.update;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * While a player is logged in, reports to the server (config key "heartbeat") once at start and
 * then every PERIOD_MS, on the main-looper handler. Each server answer is passed to the callback
 * as (resultCode, errorCode, answer text).
 */
public final class DHHeartbeatManager {
    /**
     * 60 * 1000 = 60000 ms, one beat per minute.
     */
    private static final long PERIOD_MS = 60 * 1000L;

    private static Runnable beat;
    /**
     * Counts starts and stops, so that an answer arriving after a stop or restart is dropped.
     */
    private static int run;

    private DHHeartbeatManager() {
    }

    /**
     * Starts the heartbeat for the login datum (its accountid and token); a running heartbeat is
     * replaced.
     */
    public static synchronized void autoStart(final Activity activity, String datum, final IDHSDKCallback callback) {
        // Stopping first also bumps run before it is captured below, so the new schedule gets a
        // number that no earlier request carries.
        stopHeartbeat();
        final String url = DHUrl.queryUrl(activity, "heartbeat", null);
        if (url.length() == 0) {
            Log.e("heartbeat url is not configured");
            return;
        }
        JSONObject login;
        try {
            login = new JSONObject(datum);
        } catch (JSONException | NullPointerException e) {
            Log.e("heartbeat: bad login datum " + e);
            return;
        }
        // optString gives "" for a missing field, so the request is still sent, with empty ids.
        final String accountid = login.optString("accountid");
        final String token = login.optString("token");
        final int thisRun = run;
        beat = new Runnable() {
            @Override
            public void run() {
                send(activity, url, accountid, token, thisRun, callback);
                // The next beat is scheduled right after the request is sent rather than when the
                // answer arrives, so slow or failed replies do not delay the rhythm.
                DHFramework.MAINLOOP_HANDLER.postDelayed(this, PERIOD_MS);
            }
        };
        Log.d("heartbeat start");
        DHFramework.MAINLOOP_HANDLER.post(beat);
    }

    public static synchronized void stopHeartbeat() {
        // run is bumped even when nothing is scheduled; it only has to differ from any value
        // captured before.
        run++;
        if (beat != null) {
            DHFramework.MAINLOOP_HANDLER.removeCallbacks(beat);
            beat = null;
            Log.d("heartbeat stop");
        }
    }

    private static synchronized boolean isCurrent(int which) {
        // Example: a start captures 4, and a later stop makes run 5, so an answer tagged 4 fails
        // this check and is dropped.
        return which == run && beat != null;
    }

    private static void send(Activity activity, String url, String accountid, String token, final int thisRun,
                             final IDHSDKCallback callback) {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "heartbeat");
        // appid is read from CacheManager as a string here, not from the framework config.
        params.put("appid", CacheManager.getString("dh_appId"));
        params.put("accountid", accountid);
        params.put("token", token);
        // t is the send time in milliseconds.
        params.put("t", System.currentTimeMillis() + "");
        DHHttpUtils.post(activity, url, params, new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String answer) {
                super.onSuccess(answer);
                if (!isCurrent(thisRun)) {
                    Log.d("heartbeat answer after stop dropped");
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(answer);
                    if (callback != null) {
                        // Missing codes arrive as 0; the full answer text is passed on unchanged.
                        callback.onDALVADEXResult(obj.optInt("resultCode"), obj.optInt("errorCode"), answer);
                    }
                } catch (JSONException e) {
                    Log.e("heartbeat answer is not JSON: " + answer);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.e("heartbeat failed: " + errorNo + " " + strMsg);
            }
        });
    }
}
