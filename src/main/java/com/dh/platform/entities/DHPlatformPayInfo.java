/*
 * Order description parsed by Gson from the game's JSON. The class has a no-argument constructor,
 * so keys missing from the JSON keep the defaults below: empty strings, 0 for the numbers, and -1
 * for region. Every field has a getter, and only sdk_memo can be changed after parsing.
 */
package com.dh.platform.entities;

/**
 * The game's order (Gson; the JSON keys are the field names).
 */
public class DHPlatformPayInfo {
    private int areaId;
    private String uid = "";
    private String uname = "";
    private String roleId = "";
    private String roleLevel = "";
    private String proId = "";
    private String proName = "";
    /**
     * Defaults to 0 when the key is missing, as areaId does.
     */
    private int proNum;
    /** In the smallest unit of the currency. */
    private int price;
    private String currency = "";
    private String memo = "";
    private String remark = "";
    private String sdk_memo = "";
    private String gameid = "";
    private String gameInfo = "";
    private String sdkClientOrder = "";
    private String cpOrderId = "";
    /** -1 = not set. */
    private int region = -1;

    public DHPlatformPayInfo() {
    }

    public int getAreaId() {
        return areaId;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getProId() {
        return proId;
    }

    public String getProName() {
        return proName;
    }

    public int getProNum() {
        return proNum;
    }

    public int getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMemo() {
        return memo;
    }

    public String getRemark() {
        return remark;
    }

    public String getSdk_memo() {
        return sdk_memo;
    }

    /**
     * This is the only setter, so sdk_memo is the one field that can be changed once the order has
     * been parsed.
     */
    public void setSdk_memo(String sdk_memo) {
        this.sdk_memo = sdk_memo;
    }

    public String getGameid() {
        return gameid;
    }

    public String getGameInfo() {
        return gameInfo;
    }

    public String getSdkClientOrder() {
        return sdkClientOrder;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    /**
     * Returns -1 when the JSON had no region key.
     */
    public int getRegion() {
        return region;
    }
}
