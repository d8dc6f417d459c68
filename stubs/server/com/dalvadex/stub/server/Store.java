// Stand-in for the maker's server: its in-memory state (accounts, tokens, SMS codes, reset tokens, orders).
package com.dalvadex.stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Store {

    static final class Account {
        final String id;
        final boolean guest;
        /** Guests: the device (mobileinfo) the guest belongs to. */
        final String device;
        /** Guests: the id of the account the guest was bound to, or null. */
        volatile String boundTo;
        volatile String name;
        /** MD5 (lowercase hex) of the password, as the SDK sends it. */
        volatile String pwdMd5;
        volatile String phone;
        /** Third-party accounts: channel name ("taptap", "qq", ...) -> openid. */
        final Map<String, String> oauth = new ConcurrentHashMap<>();
        volatile String nickname = "";
        volatile String avatar = "";
        volatile String realName;
        volatile String idCard;
        volatile boolean pendingDeletion;
        volatile boolean destroyed;
        /** Set while the account waits for activation: the code the server issued (printed on its console). */
        volatile String activationCode;
        /** logintype of the last login (10 guest, 1 account, 2 phone code, 3 one-tap, else the oauth channel id). */
        volatile int loginType;
        /** Play time counted by the heartbeat, per day. */
        volatile String playDay = "";
        volatile long playedMs;
        volatile long lastBeat;

        Account(String id, boolean guest, String device) {
            this.id = id;
            this.guest = guest;
            this.device = device;
        }

        /** The text the login UI shows for the account. */
        String shown() {
            if (name != null) {
                return name;
            }
            if (phone != null) {
                return maskPhone(phone);
            }
            if (!nickname.isEmpty()) {
                return nickname;
            }
            return guest ? "游客" + id : id;
        }
    }

    static final class Order {
        final String id;
        final Map<String, String> fields;
        final long created = System.currentTimeMillis();

        Order(String id, Map<String, String> fields) {
            this.id = id;
            this.fields = fields;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final AtomicLong nextAccount = new AtomicLong(100001);
    private final AtomicLong nextOrder = new AtomicLong(1);
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();      // token -> account id
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();    // purpose|target -> code
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>(); // reset token -> account id
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    // ---- accounts ----

    synchronized Account newAccount(boolean guest, String device) {
        Account a = new Account(String.valueOf(nextAccount.getAndIncrement()), guest, device);
        accounts.put(a.id, a);
        return a;
    }

    Account byId(String id) {
        return id == null ? null : accounts.get(id);
    }

    Account byName(String name) {
        for (Account a : accounts.values()) {
            if (a.name != null && a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    /** An account by its name, else by its phone. */
    Account byNameOrPhone(String key) {
        Account a = byName(key);
        return a != null ? a : byPhone(key);
    }

    Account byOauth(String channel, String openid) {
        for (Account a : accounts.values()) {
            if (openid.equals(a.oauth.get(channel))) {
                return a;
            }
        }
        return null;
    }

    Account guestOf(String device) {
        for (Account a : accounts.values()) {
            if (a.guest && device.equals(a.device)) {
                return a;
            }
        }
        return null;
    }

    /** The account with this phone, made (named by nothing but the phone) when none has it yet. */
    synchronized Account phoneAccount(String phone) {
        Account a = byPhone(phone);
        if (a == null) {
            a = newAccount(false, null);
            a.phone = phone;
        }
        return a;
    }

    /** The account holding this third-party id, made when none has it yet. */
    synchronized Account oauthAccount(String channel, String openid) {
        Account a = byOauth(channel, openid);
        if (a == null) {
            a = newAccount(false, null);
            a.oauth.put(channel, openid);
        }
        return a;
    }

    // ---- tokens ----

    String issueToken(Account a) {
        String t = randomHex(16);
        tokens.put(t, a.id);
        return t;
    }

    /** The account the token was issued to, if it is the named one (or any one when accountId is empty). */
    Account checkToken(String accountId, String token) {
        String owner = token == null ? null : tokens.get(token);
        if (owner == null || (accountId != null && !accountId.isEmpty() && !owner.equals(accountId))) {
            return null;
        }
        return accounts.get(owner);
    }

    // ---- SMS codes and password reset ----

    /** Makes a 6-digit code for target and purpose and "sends" it: prints it on the console as the SMS. */
    String sendSms(String phone, String purpose, String target) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        smsCodes.put(purpose + "|" + target, code);
        StubServer.log("SMS to " + phone + ": your " + purpose + " code is " + code);
        return code;
    }

    /** True when code is the one sent for target and purpose; a matching code is used up. */
    boolean takeSms(String purpose, String target, String code) {
        return code != null && !code.isEmpty() && smsCodes.remove(purpose + "|" + target, code);
    }

    String issueResetToken(Account a) {
        String t = randomHex(16);
        resetTokens.put(t, a.id);
        return t;
    }

    /** The account of a reset token; the token is used up. */
    Account takeResetToken(String token) {
        String id = token == null ? null : resetTokens.remove(token);
        return id == null ? null : accounts.get(id);
    }

    // ---- orders ----

    Order newOrder(Map<String, String> fields) {
        String id = String.format(Locale.ROOT, "DH%tY%<tm%<td%06d", new java.util.Date(), nextOrder.getAndIncrement());
        Order o = new Order(id, new LinkedHashMap<>(fields));
        orders.put(id, o);
        return o;
    }

    Order order(String id) {
        return id == null ? null : orders.get(id);
    }

    /** The order whose field has this (non-empty) value, or null. */
    Order orderWith(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Order o : orders.values()) {
            if (value.equals(o.fields.get(field))) {
                return o;
            }
        }
        return null;
    }

    // ---- helpers ----

    /** The channels an account can be signed in with: {channel, account, accountid}. */
    List<String[]> channels(Account a) {
        List<String[]> list = new ArrayList<>();
        if (a.name != null) {
            list.add(new String[]{"account", a.name, a.id});
        }
        if (a.phone != null) {
            list.add(new String[]{"phone", a.phone, a.id});
        }
        for (Map.Entry<String, String> e : a.oauth.entrySet()) {
            list.add(new String[]{e.getKey(), a.nickname.isEmpty() ? e.getValue() : a.nickname, a.id});
        }
        return list;
    }

    static String maskPhone(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02x", x));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format(Locale.ROOT, "%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
