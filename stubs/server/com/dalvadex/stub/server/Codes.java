// Stand-in for the maker's server: the resultCode values it answers with (the SDK acts on 10000, 11004-11007, 11035, 11036, 12004, 20001).
package com.dalvadex.stub.server;

final class Codes {
    static final int OK = 10000;
    /** A parameter is missing or malformed (phone number, name, JSON). */
    static final int BAD_PARAM = 10001;
    static final int NO_ACCOUNT = 11001;
    static final int WRONG_PASSWORD = 11002;
    static final int WRONG_SMS_CODE = 11003;
    /** The phone / third-party account / guest is already bound elsewhere. */
    /** The account waits for its activation code (platform login check: result 20). */
    static final int NOT_ACTIVATED = 11004;
    static final int PLATFORM_NOT_ACTIVATED = 20;
    static final int ALREADY_BOUND = 11005;
    /** Token unknown or not the account's: the SDK replaces datum with the account id. */
    static final int TOKEN_INVALID = 11006;
    /** The device's guest is bound: datum = the bound channels, log in with them. */
    static final int GUEST_BOUND = 11007;
    static final int BAD_ID_CARD = 11008;
    /** The reset token of a password change is unknown or for another account. */
    static final int BAD_RESET_TOKEN = 11009;
    static final int PENDING_DELETION = 11035;
    static final int DESTROYED = 11036;
    static final int NAME_TAKEN = 12004;
    /** The bound-channel query refused (the SDK only shows resultInfo). */
    static final int QUERY_REFUSED = 20001;
    /** Heartbeat: a minor's daily play time is used up. */
    static final int PLAYTIME_OVER = 20002;

    private Codes() {
    }
}
