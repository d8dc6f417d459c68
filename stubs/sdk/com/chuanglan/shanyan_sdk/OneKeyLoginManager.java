/*
 * Stand-in for the Shanyan one-tap login SDK's OneKeyLoginManager: a plain stand-in with no carrier
 * and no network. Every answer arrives on the main thread.
 *  - init(ctx, appId): 1022 when an app id is given, else 1003.
 *  - getPhoneInfo: after a good init, 1022 with JSON {telecom, number, protocolName, protocolUrl};
 *    number is the device's number masked as "138****1234". The device's number is
 *    TelephonyManager.getLine1Number() when that is an 11-digit mobile number, else "138" + 8 digits
 *    made from the device id (Settings.Secure.ANDROID_ID, or a random id kept in SharedPreferences
 *    "shanyan_standin"). telecom is CMCC/CUCC/CTCC from the SIM operator code, "CMCC" for a made
 *    number, else "". Without a good init: 1023.
 *  - loginAuth (no authorisation page of its own): after a good pre-fetch, 1000 with
 *    {"token": "syt_<11-digit number>_<16 hex chars>"}, the hex being md5(appId + number + time);
 *    before one: 1023. The one-tap login server reads the phone number from the token.
 */
package com.chuanglan.shanyan_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.LoginAuthListener;
import com.chuanglan.shanyan_sdk.utils.Md5Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.UUID;

public class OneKeyLoginManager {
    private static final String TAG = "OneKeyLoginManager";
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean debug;
    private Context context;
    private String appId;
    private String number;
    private boolean madeNumber;

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void init(Context ctx, String appId, final InitListener listener) {
        context = ctx.getApplicationContext();
        this.appId = appId;
        number = null;
        final boolean ok = !TextUtils.isEmpty(appId);
        log("init appId=" + appId + " -> " + ok);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.getInitStatus(ok ? 1022 : 1003, ok ? "初始化成功" : "缺少 appId");
            }
        });
    }

    public void getPhoneInfo(final GetPhoneInfoListener listener) {
        String result;
        int code;
        if (context == null || TextUtils.isEmpty(appId)) {
            code = 1023;
            result = "未初始化";
        } else {
            number = deviceNumber();
            String telecom = telecom();
            JSONObject json = new JSONObject();
            try {
                json.put("telecom", telecom);
                json.put("number", number.substring(0, 3) + "****" + number.substring(7));
                json.put("protocolName", protocolName(telecom));
                json.put("protocolUrl", protocolUrl(protocolName(telecom)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            code = 1022;
            result = json.toString();
        }
        log("getPhoneInfo -> " + code + " " + result);
        final int c = code;
        final String r = result;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.getPhoneInfoStatus(c, r);
            }
        });
    }

    public void loginAuth(final LoginAuthListener listener) {
        final int code;
        final String result;
        if (number == null) {
            code = 1023;
            result = "未预取号";
        } else {
            String tail = Md5Utils.md5(appId + "|" + number + "|" + System.nanoTime()).substring(0, 16).toLowerCase();
            code = 1000;
            result = "{\"token\":\"syt_" + number + "_" + tail + "\"}";
        }
        log("loginAuth -> " + code + " " + result);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.getLoginTokenStatus(code, result);
            }
        });
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String deviceNumber() {
        String line = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            line = tm == null ? null : tm.getLine1Number();
        } catch (RuntimeException e) {
            log("no line number: " + e);
        }
        if (line != null) {
            line = line.replaceAll("[^0-9]", "");
            if (line.length() > 11 && line.startsWith("86")) {
                line = line.substring(line.length() - 11);
            }
            if (line.matches("1[3-9]\\d{9}")) {
                madeNumber = false;
                return line;
            }
        }
        madeNumber = true;
        String hex = Md5Utils.md5(deviceId());
        long n = Long.parseLong(hex.substring(0, 12), 16) % 100000000L;
        return "138" + String.format("%08d", n);
    }

    private String telecom() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        if (op != null) {
            switch (op) {
                case "46000": case "46002": case "46004": case "46007": case "46008":
                    return "CMCC";
                case "46001": case "46006": case "46009":
                    return "CUCC";
                case "46003": case "46005": case "46011":
                    return "CTCC";
            }
        }
        return madeNumber ? "CMCC" : "";
    }

    private static String protocolName(String telecom) {
        switch (telecom) {
            case "CUCC":
                return "联通统一认证服务条款";
            case "CTCC":
                return "天翼账号服务与隐私协议";
            case "CMCC":
                return "移动认证服务条款";
            default:
                return "认证服务条款";
        }
    }

    /** The terms page is carried in the link itself (a data: URL), so showing it needs no network. */
    private static String protocolUrl(String name) {
        String html = "<h3>" + name + "</h3><p>本机号码一键登录由运营商认证服务提供，登录即表示同意本条款。</p>";
        try {
            return "data:text/html;charset=utf-8," + URLEncoder.encode(html, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "";
        }
    }

    private String deviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences sp = context.getSharedPreferences("shanyan_standin", Context.MODE_PRIVATE);
            id = sp.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
