package com.dh.platform.entities;

import android.text.TextUtils;

/**
 * A login datum as the SDK keeps it (Gson). userinfo is not declared, so it may be an object or a
 * string in the JSON; numbers are read into the String fields.
 */
public class LoginReturn {
    /** logintype of a guest account. */
    public static final String GUEST_LOGIN_TYPE = "10";

    public String accountid = "";
    public String account = "";
    public String showAccount = "";
    public String token = "";
    public String timestamp = "";
    public String logintype = "";

    public String getAccountid() {
        return accountid;
    }

    public String getToken() {
        return token;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getShowAccount() {
        return TextUtils.isEmpty(showAccount) ? account : showAccount;
    }

    public boolean isGuest() {
        return GUEST_LOGIN_TYPE.equals(logintype);
    }
}
