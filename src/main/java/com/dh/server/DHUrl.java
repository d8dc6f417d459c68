/*
 * Looks up server URLs in CacheManager by config key and can append a query string built from a
 * JSONObject. The named getters each pass a fixed key to queryUrl with no parameters.
 */
package com.dh.server;

import android.content.Context;

import com.dh.framework.manager.CacheManager;
import com.dh.logsdk.log.Log;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Server URLs by key, from the loaded config (UrlConfig.init puts every config entry into
 * CacheManager). A missing key gives "".
 */
public final class DHUrl {
    private DHUrl() {
    }

    /**
     * The URL stored under key; params, when given, are appended as an encoded query.
     */
    public static String queryUrl(Context context, String key, JSONObject params) {
        String url = CacheManager.getString(key);
        // An empty URL is returned as it is, so no query is ever attached to a missing entry; null
        // or empty params leave the URL unchanged.
        if (url.length() == 0 || params == null || params.length() == 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        try {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                sb.append(separator).append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(params.optString(name), "UTF-8"));
                // After the first pair, every following pair is joined with '&'.
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support; if encoding did fail, the pairs
            // appended so far are kept in the result.
            Log.e("queryUrl " + key + ": " + e);
        }
        return sb.toString();
    }

    public static String loginCheckUrl(Context context) {
        return queryUrl(context, "logincheck", null);
    }

    public static String getRequestOrderUrl(Context context) {
        return queryUrl(context, "requestorder", null);
    }

    public static String getOrderUrl(Context context) {
        return queryUrl(context, "order", null);
    }

    public static String getCPOrderUrl(Context context) {
        return queryUrl(context, "cporder", null);
    }

    public static String getOverseaPayUrl(Context context) {
        return queryUrl(context, "overseapay", null);
    }
}
