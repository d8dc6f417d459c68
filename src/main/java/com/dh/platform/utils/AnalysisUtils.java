/*
 * Logs SDK analytics events at debug level through DHLogger, all with type 401. Each instance
 * fixes a page, a button and an extra, with null taken as empty. Every track method starts from
 * the JSON built by json() and adds its own keys, such as state or code, before logging under its
 * own event key.
 */
package com.dh.platform.utils;

import android.app.Activity;

import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;

/**
 * Page, button, code and login analytics: each call logs one event with the page, button and
 * extra it was made for.
 */
public class AnalysisUtils {
    private static final String TYPE = "401";

    private final String page;
    private final String button;
    private final String extra;

    private AnalysisUtils(String page, String button, String extra) {
        // Storing empty strings instead of null keeps the "page|button" message and the JSON
        // values free of the text null.
        this.page = page == null ? "" : page;
        this.button = button == null ? "" : button;
        this.extra = extra == null ? "" : extra;
    }

    public static AnalysisUtils getInstance() {
        return new AnalysisUtils("", "", "");
    }

    public static AnalysisUtils getInstance(String page, String extra) {
        return new AnalysisUtils(page, "", extra);
    }

    public static AnalysisUtils getInstance(String page, String button, String extra) {
        return new AnalysisUtils(page, button, extra);
    }

    public void trackInit(Activity activity, String event, int state, String extra) {
        // The method's own extra goes under init_extra so it does not overwrite the instance's
        // extra key; state is sent as decimal text.
        DHLogger.d("000000::SDK_CLIENT_TRACK_INIT", TYPE, json(activity).data("event", event)
                .data("state", String.valueOf(state)).data("init_extra", extra).toJson());
    }

    public void trackLogin(Activity activity) {
        // The one-argument form records the login type as auto.
        trackLogin(activity, "auto");
    }

    public void trackLogin(Activity activity, String type) {
        DHLogger.d("000000::SDK_CLIENT_TRACK_LOGIN", TYPE, json(activity).data("login_type", type).toJson());
    }

    public void trackPage(Activity activity) {
        DHLogger.d("000000::SDK_CLIENT_TRACK_PAGE", TYPE, json(activity).toJson());
    }

    public void trackButton(Activity activity) {
        DHLogger.d("000000::SDK_CLIENT_TRACK_BUTTON", TYPE, json(activity).toJson());
    }

    public void trackCode(Activity activity, String code, int state, String extra) {
        // code_extra keeps the call's extra apart from the instance's extra key.
        DHLogger.d("000000::SDK_CLIENT_TRACK_CODE", TYPE, json(activity).data("code", code)
                .data("state", String.valueOf(state)).data("code_extra", extra).toJson());
    }

    /**
     * Builds a fresh DHLogJson on each call, so events never share keys. The activity is recorded
     * by its simple class name, or as empty when it is null.
     */
    private DHLogJson json(Activity activity) {
        // The message joins page and button with a bar; for example, page "login" and button "ok"
        // give "login|ok", and with both empty the message is just "|".
        return DHLogJson.Json().log(page + "|" + button)
                .data("page", page).data("button", button).data("extra", extra)
                .data("activity", activity == null ? "" : activity.getClass().getSimpleName());
    }
}
