package com.dh.platform.entities;

/**
 * An account bound to a guest: its name, id and the channel it belongs to.
 */
public class AccountBean {
    public String account;
    public String accountid;
    public String channel;

    public AccountBean() {
    }
}
