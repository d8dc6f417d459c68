// Stand-in for the maker's server: its real-name and anti-addiction rules (ID-card form, age, minors' daily play time).
package com.dalvadex.stub.server;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

final class RealName {

    /** Minutes a minor may play per day. */
    static final int MINOR_DAILY_MINUTES = 90;
    /** Longest gap between two heartbeats that still counts as play (ms). */
    private static final long MAX_BEAT_GAP = 120_000;
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    private RealName() {
    }

    /** 18 characters: 17 digits whose 7th-14th are a real past birth date, then the ISO 7064 MOD 11-2 check character (digit or X). */
    static boolean validIdCard(String card) {
        if (card == null || !card.matches("[1-9]\\d{16}[0-9X]")) {
            return false;
        }
        LocalDate birth = birth(card);
        if (birth == null || birth.isAfter(LocalDate.now()) || birth.getYear() < 1900) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (card.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CHARS.charAt(sum % 11) == card.charAt(17);
    }

    private static LocalDate birth(String card) {
        try {
            return LocalDate.parse(card.substring(6, 14), BIRTH);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Age in whole years from the card's birth date; 0 for an account without a card. */
    static int age(Store.Account a) {
        return a.idCard == null ? 0 : Period.between(birth(a.idCard), LocalDate.now()).getYears();
    }

    static boolean isMinor(Store.Account a) {
        return a.idCard != null && age(a) < 18;
    }

    /** Minutes a minor still may play today. */
    static synchronized int remainMinutes(Store.Account a) {
        rollDay(a);
        return (int) Math.max(0, MINOR_DAILY_MINUTES - a.playedMs / 60_000);
    }

    /** Counts the time since the account's last heartbeat at now (ms; gaps over 2 minutes start a new session). */
    static synchronized void beat(Store.Account a, long now) {
        rollDay(a);
        if (a.lastBeat > 0 && now >= a.lastBeat && now - a.lastBeat <= MAX_BEAT_GAP) {
            a.playedMs += now - a.lastBeat;
        }
        a.lastBeat = now;
    }

    private static void rollDay(Store.Account a) {
        String today = LocalDate.now().toString();
        if (!today.equals(a.playDay)) {
            a.playDay = today;
            a.playedMs = 0;
        }
    }

    static String sdkInfo(Store.Account a) {
        if (!isMinor(a)) {
            return "";
        }
        int left = remainMinutes(a);
        return left == 0 ? "根据防沉迷规定，您今日的游戏时长（" + MINOR_DAILY_MINUTES + "分钟）已用完，请合理安排游戏时间。"
                : "根据防沉迷规定，未成年人每日游戏时长不超过" + MINOR_DAILY_MINUTES + "分钟，今日剩余" + left + "分钟。";
    }

    /**
     * userinfo.indulge of a login reply. Without an ID card real-name is asked: a guest may skip it (level 1),
     * any other account must submit one (level 2). A minor is in anti-addiction (indulge 1, level 1) with the
     * minutes left today; the heartbeat runs for every login.
     */
    static JsonObject indulge(Store.Account a) {
        boolean verified = a.idCard != null;
        boolean minor = isMinor(a);
        JsonObject o = new JsonObject();
        o.addProperty("isRealNameAuth", verified ? 1 : 0);
        o.addProperty("realNameAuthLevel", verified ? 0 : (a.guest ? 1 : 2));
        o.addProperty("indulge", minor ? 1 : 0);
        o.addProperty("indulgeLevel", minor ? 1 : 0);
        o.addProperty("isAdult", verified && !minor ? 1 : 0);
        o.addProperty("age", age(a));
        o.addProperty("bindPhone", a.phone != null ? 1 : 0);
        o.addProperty("heartbeatValue", 1);
        o.addProperty("sdkInfo", sdkInfo(a));
        if (minor) {
            o.addProperty("remainTime", remainMinutes(a));
        }
        return o;
    }
}
