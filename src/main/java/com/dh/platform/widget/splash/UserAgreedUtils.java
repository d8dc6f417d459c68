package com.dh.platform.widget.splash;

import android.app.Activity;
import android.text.TextUtils;

import com.dalvadex.common.util.ResourceLookup;
import com.dh.server.DHUrl;

/**
 * The agreement links shown next to the login forms, as HTML.
 */
public class UserAgreedUtils {
    // index 0 = user agreement, 1 = privacy policy
    private static final String[] URL_KEYS = {"useragreement_link", "privacyagreement_link"};
    private static final String[] NAME_KEYS = {"dh_user_agreement", "dh_privacy_policy"};

    private final Activity activity;

    private UserAgreedUtils(Activity activity) {
        this.activity = activity;
    }

    public static UserAgreedUtils getInstance(Activity activity) {
        return new UserAgreedUtils(activity);
    }

    /**
     * The link of that agreement: &lt;a href="URL"&gt;《name》&lt;/a&gt;; "" for an unknown index.
     */
    public String getLinkSpanHtmlByIndex(int index) {
        if (index < 0 || index >= URL_KEYS.length) {
            return "";
        }
        String url = DHUrl.queryUrl(activity, URL_KEYS[index], null);
        String name = ResourceLookup.getString(NAME_KEYS[index], activity);
        return "<a href=\"" + TextUtils.htmlEncode(url == null ? "" : url) + "\">《" + name + "》</a>";
    }
}
