/* Stand-in for the anti-addiction UI kit's AntiAddictionUICallback: every kit event as a code plus extras (500 passed, 1001 stopped). */
package com.tapsdk.antiaddictionui;

import java.util.Map;

public interface AntiAddictionUICallback {
    void onCallback(int code, Map<String, Object> extras);
}
