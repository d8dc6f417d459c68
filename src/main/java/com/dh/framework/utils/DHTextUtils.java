/*
 * Null-safe emptiness test; whitespace-only text counts as non-empty.
 */
package com.dh.framework.utils;

public final class DHTextUtils {
    private DHTextUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
