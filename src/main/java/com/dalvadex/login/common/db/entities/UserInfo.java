package com.dalvadex.login.common.db.entities;

import android.text.TextUtils;

/**
 * One account of the login history kept on the device. Stored as JSON, so the field names are
 * its keys.
 */
public class UserInfo {
    private String uid;
    private String uname;
    private String token;
    private long time;
    private String userinfo;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUserinfo() {
        return userinfo;
    }

    public void setUserinfo(String userinfo) {
        this.userinfo = userinfo;
    }

    /**
     * The text shown for this account in the history list: its name, else its id.
     */
    public String getAccountView() {
        return TextUtils.isEmpty(uname) ? uid : uname;
    }

    @Override
    public String toString() {
        return "UserInfo{uid=" + uid + ", uname=" + uname + ", time=" + time + "}";
    }
}
