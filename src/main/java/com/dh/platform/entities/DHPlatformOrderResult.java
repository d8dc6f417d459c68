package com.dh.platform.entities;

/**
 * An order reply (Gson): result 1 = ok, dh_order = the server's order id, msg = a text for the player.
 */
public class DHPlatformOrderResult {
    private int result = -1;
    private String dh_order = "";
    private String msg = "";

    public int getResult() {
        return result;
    }

    public String getDh_order() {
        return dh_order;
    }

    public String getMsg() {
        return msg;
    }
}
