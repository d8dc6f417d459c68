package com.dh.platform.entities;

/**
 * The channel login-check reply as the server sends it (Gson).
 */
public class NativeLoginReturn {
    /** logintype the login check gives a guest (visitor) login. */
    public static final String VISITOR_LOGIN_TYPE = "LoginType_Quick_Visitor";

    public String result = "";
    public String uid = "";
    public String uname = "";
    public String logintype = "";
    public String token = "";
    public String sign = "";
    public String memo = "";
    public String timestamp = "";
    public String region = "";
}
