/*
 * Stand-in for the anti-addiction core kit's AntiAddictionKit: holds the age limit of the player the
 * kit let in (18 for a player it passed, -1 when none). It never runs in standalone mode.
 */
package com.tapsdk.antiaddiction;

public class AntiAddictionKit {
    private static volatile int currentAgeLimit = -1;

    public static int currentUserAgeLimit() {
        return currentAgeLimit;
    }

    public static boolean isStandalone() {
        return false;
    }

    public static void checkIfStartStandAloneMode(Callback<Boolean> callback) {
        callback.onSuccess(false);
    }

    /** Stand-in plumbing: AntiAddictionUIKit records the age limit of the player it passed (-1 when it stops or logs out one). */
    public static void setCurrentUserAgeLimit(int ageLimit) {
        currentAgeLimit = ageLimit;
    }
}
