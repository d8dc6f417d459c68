/*
 * Carries one order through its requests. The private fields are filled through setters.
 * getRequestOrderData flattens them, with currency, remark, region and sdkClientOrder, into a new
 * map for the order request. getServerData adds the server's dhorder to that map for later posts
 * and verifications. Every value passes through put, which turns null into an empty string. The
 * public fields (retryCount, region, dhorder and others) are set directly by callers.
 */
package com.dh.platform.entities;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One order transaction: what is posted to the order server and kept in the local order records.
 */
public class DHTransData {
    private long id;
    private String gameid;
    private String areaid;
    private String userid;
    private String username;
    private String roleid;
    private String proid;
    private String proname;
    private String pronum;
    private String price;
    private String channel;
    private String memo;
    private String sdkmemo;
    private String payurl;
    private String sdkClientOrder;
    private String oriPayInfo;

    /** How many more times a failed request is sent again. */
    public int retryCount = 1;
    public String currency;
    public String remark;
    /**
     * Defaults to 0, which is sent as "0" when it is never set.
     */
    public int region;
    /** The server's order id, once it has given one. */
    public String dhorder;
    public boolean isSDKOrder;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getAreaid() {
        return areaid;
    }

    public void setAreaid(String areaid) {
        this.areaid = areaid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public void setProid(String proid) {
        this.proid = proid;
    }

    public void setProname(String proname) {
        this.proname = proname;
    }

    public void setPronum(String pronum) {
        this.pronum = pronum;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setSdkmemo(String sdkmemo) {
        this.sdkmemo = sdkmemo;
    }

    public String getPayurl() {
        return payurl;
    }

    public void setPayurl(String payurl) {
        this.payurl = payurl;
    }

    public String getSdkClientOrder() {
        return sdkClientOrder;
    }

    public void setSdkClientOrder(String sdkClientOrder) {
        this.sdkClientOrder = sdkClientOrder;
    }

    public String getOriPayInfo() {
        return oriPayInfo;
    }

    public void setOriPayInfo(String oriPayInfo) {
        this.oriPayInfo = oriPayInfo;
    }

    /**
     * The body of an order request (the server gives the order its id).
     */
    public ConcurrentHashMap<String, String> getRequestOrderData() {
        // A new map on each call, so a caller may change it without affecting this object or other
        // maps.
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        put(params, "gameid", gameid);
        put(params, "areaid", areaid);
        put(params, "userid", userid);
        put(params, "username", username);
        put(params, "roleid", roleid);
        put(params, "proid", proid);
        put(params, "proname", proname);
        put(params, "pronum", pronum);
        put(params, "price", price);
        put(params, "channel", channel);
        put(params, "memo", memo);
        put(params, "sdkmemo", sdkmemo);
        put(params, "currency", currency);
        put(params, "remark", remark);
        // Sent as decimal text; for example, region 2 becomes "2".
        put(params, "region", String.valueOf(region));
        // The key is snake_case, unlike the field name.
        put(params, "sdk_client_order", sdkClientOrder);
        // id, payurl, oriPayInfo, retryCount, isSDKOrder and dhorder are not part of the request
        // body.
        return params;
    }

    /**
     * The body of an order post or verification: the request body plus the server's order id
     * (empty while it has none).
     */
    public ConcurrentHashMap<String, String> getServerData() {
        // Builds on a fresh request map, so adding dh_order never touches a map returned earlier.
        ConcurrentHashMap<String, String> params = getRequestOrderData();
        // A null dhorder goes out as dh_order="" through put.
        put(params, "dh_order", dhorder);
        return params;
    }

    // ConcurrentHashMap takes no null values.
    private static void put(ConcurrentHashMap<String, String> params, String key, String value) {
        // Without this substitution, any unset field would make ConcurrentHashMap.put throw
        // NullPointerException; for example, a null memo is sent as memo="".
        params.put(key, value == null ? "" : value);
    }

    @Override
    public String toString() {
        // Leaves out username, proname, memo, sdkmemo and sdkClientOrder; price is shown as the
        // string that was set.
        return "DHTransData{id=" + id + ", gameid=" + gameid + ", areaid=" + areaid + ", userid=" + userid
                + ", roleid=" + roleid + ", proid=" + proid + ", price=" + price + ", channel=" + channel
                + ", region=" + region + ", dhorder=" + dhorder + ", retryCount=" + retryCount + ", payurl=" + payurl
                + "}";
    }
}
