/*
 * Holds one channel login as string fields that all start empty. isLogin decides whether the login
 * is usable, clear resets every field to empty, and toString prints a subset for logs.
 */
package com.dh.platform.entities;

import android.text.TextUtils;

/**
 * The current channel login (Gson-serialisable). A guest login keeps its id in guestid, others in accountid.
 */
public class DHPlatformLoginResult {
    public String logintype = "";
    public String token = "";
    public String sign = "";
    public String memo = "";
    public String timestamp = "";
    /** A numeric string, or empty when the server gave none. */
    public String region = "";
    public String userinfo = "";
    public String mobileinfo = "";
    public String guestid = "";
    public String accountid = "";
    public String account = "";

    public DHPlatformLoginResult() {
    }

    public boolean isLogin() {
        // The account id takes priority over the guest id; for example, accountid "" with guestid
        // "55" checks "55".
        String id = TextUtils.isEmpty(accountid) ? guestid : accountid;
        // A login counts only with a non-empty token and a non-empty id other than "0", so id "0"
        // means logged out.
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(id) && !"0".equals(id);
    }

    public void clear() {
        logintype = "";
        token = "";
        sign = "";
        memo = "";
        timestamp = "";
        region = "";
        userinfo = "";
        mobileinfo = "";
        guestid = "";
        accountid = "";
        account = "";
    }

    @Override
    public String toString() {
        // sign, userinfo and mobileinfo are left out of this text.
        return "DHPlatformLoginResult{logintype=" + logintype + ", accountid=" + accountid + ", account=" + account
                + ", guestid=" + guestid + ", token=" + token + ", timestamp=" + timestamp + ", region=" + region
                + ", memo=" + memo + "}";
    }
}
