/*
 * Stand-in for the MSA OAID SDK's MdidSdkHelper.
 *  - InitCert(ctx, pem): accepts a PEM block ("-----BEGIN CERTIFICATE-----" ... "-----END
 *    CERTIFICATE-----") whose base64 body decodes and whose decoded bytes name the app's package
 *    (the certificate is issued per package). Returns whether it was accepted.
 *  - InitSdk(...): without an accepted certificate returns 1008616 (cert invalid) and calls no
 *    listener. With one it calls listener.onSupport at once with a supplier and returns 1008610
 *    (success, synchronous result). The OAID is md5("oaid|" + device id) shaped as
 *    8-4-4-4-12 hex; the device id is Settings.Secure.ANDROID_ID, or a random id kept in the
 *    SharedPreferences file "msa_standin" when the device has none. isGetOAID false gives "".
 *    isLimited() is true when the device's "limit_ad_tracking" secure setting is 1.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class MdidSdkHelper {
    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String END = "-----END CERTIFICATE-----";
    private static String certifiedPackage;

    public static boolean InitCert(Context ctx, String pem) {
        certifiedPackage = null;
        if (pem == null) {
            return false;
        }
        int b = pem.indexOf(BEGIN);
        int e = pem.indexOf(END);
        if (b < 0 || e < b) {
            return false;
        }
        byte[] body;
        try {
            body = Base64.decode(pem.substring(b + BEGIN.length(), e).replaceAll("\\s", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            return false;
        }
        String pkg = ctx.getPackageName();
        if (!new String(body, StandardCharsets.ISO_8859_1).contains(pkg)) {
            return false;
        }
        certifiedPackage = pkg;
        return true;
    }

    public static int InitSdk(Context ctx, boolean isLogOn, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID,
                              IIdentifierListener listener) {
        if (certifiedPackage == null || !certifiedPackage.equals(ctx.getPackageName())) {
            if (isLogOn) {
                Log.w("MdidSdkHelper", "no valid certificate for " + ctx.getPackageName());
            }
            return 1008616;
        }
        final String oaid = isGetOAID ? oaid(ctx) : "";
        final boolean limited = Settings.Secure.getInt(ctx.getContentResolver(), "limit_ad_tracking", 0) == 1;
        if (isLogOn) {
            Log.d("MdidSdkHelper", "oaid=" + oaid + " limited=" + limited);
        }
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isLimited() {
                return limited;
            }

            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return 1008610;
    }

    private static String oaid(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences sp = ctx.getSharedPreferences("msa_standin", Context.MODE_PRIVATE);
            id = sp.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("device_id", id).apply();
            }
        }
        String h;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(("oaid|" + id).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            h = sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20);
    }
}
