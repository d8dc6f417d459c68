/*
 * Fetches the device OAID through the MSA identifier SDK and caches it under "dev_oaid". The
 * static block loads the native library and registers an init observer. When the framework calls
 * init, a cached id, a disabled "use_oaid" setting or an old Android version ends the work at
 * once; otherwise getCert downloads a certificate. A failed download falls back to a PEM asset,
 * and either certificate goes to initOaid, which starts the SDK and stores the id its listener
 * delivers. Every path ends by setting the public flag initFinish.
 */
package com.dh.platform.channel.oaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.InitManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DHPlatform2oaid {
    /**
     * Starts false and is set true by setInitFinish on each exit path below; nothing shown resets
     * it.
     */
    public static boolean initFinish = false;

    /**
     * System.nanoTime() values, so the logged difference is in nanoseconds.
     */
    public static long startTimeNanos;
    public static long endTimeNanos;

    static {
        System.loadLibrary("msaoaidsec");

        InitManager.registerObserver(new CacheManager.Observer() {
            @Override
            public void init(Context context) {
                Log.e("call oaid init function");
                // The checks run in a fixed order: a cached id wins even when "use_oaid" is false,
                // and the config is read only when no id is cached.
                String oaid = CacheManager.getString("dev_oaid");
                if (!TextUtils.isEmpty(oaid)) {
                    Log.d("dev_oaid has saved:" + oaid);
                    DHLogger.log("appstart", "101", DHLogJson.Json().data("start_type", "3").toJson());
                    setInitFinish();
                } else {
                    boolean use_oaid = DHFramework.getInstance().getConf(context).DATA.getBoolean("use_oaid", true);
                    if (!use_oaid) {
                        Log.d(" 跳过初始化 oaid ");
                        setInitFinish();
                    } else {
                        int sdkInt = Build.VERSION.SDK_INT;
                        // VERSION_CODES.O is API 26, so Android 8.0 and older are skipped, while
                        // 8.1 (API 27) and newer go on to fetch a certificate.
                        if (sdkInt <= Build.VERSION_CODES.O) {
                            Log.d("低版本手机不获取oaid ");
                            setInitFinish();
                        } else {
                            Log.d("oaid init");
                            // initFinish stays false here; the download, asset or SDK paths set it
                            // later.
                            getCert(context);
                        }
                    }
                }

            }

            @Override
            public int initType() {
                return 1001;
            }
        });
    }

    public String sdkVersion() {
        return "2.3.0";
    }

    private static void setInitFinish() {
        initFinish = true;
    }

    private static void getCert(final Context context) {
        JSONObject json = new JSONObject();
        try {
            // A JSONException on put is only printed, so the URL lookup still runs with whatever
            // fields were added.
            json.put("appId", CacheManager.getString("dh_appId"));
            json.put("packageName", context.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String oaidUrl = DHUrl.queryUrl(context, "oaidCert", json);
        if (TextUtils.isEmpty(oaidUrl)) {
            Log.e("oaidUrl oaidCert is null");
            setInitFinish();
        } else {
            Log.d("oaid getCert url:" + oaidUrl);
            ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
            // "t" holds the current epoch milliseconds, so each request carries a different query
            // value.
            params.put("t", System.currentTimeMillis() + "");
            DHHttpUtils.get(context, oaidUrl, params, new DHHttpCallBack<String>(context, false, false) {

                @Override
                public void onSuccess(String cert) {
                    Log.d("oadi getCert result:" + cert);
                    initOaid(context, cert);

                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    Log.e("get oaid fail:" + errorNo + "," + strMsg);
                    // Any HTTP failure retries with a bundled certificate instead of ending the
                    // flow.
                    initOaidFromAssets(context);
                }
            }, 5, 1);
        }
    }

    private static void initOaidFromAssets(Context context) {
        // The asset name is the package name plus ".cert.pem", for example
        // "com.example.game.cert.pem".
        String assetFileName = context.getPackageName() + ".cert.pem";
        try (InputStream is = context.getAssets().open(assetFileName);
             BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
            String line;
            StringBuilder builder = new StringBuilder();

            while ((line = in.readLine()) != null) {
                builder.append(line);
                // Every line, the last one included, is followed by '\n', so a file with lines "A"
                // and "B" yields "A\nB\n".
                builder.append('\n');
            }
            String cert = builder.toString();
            initOaid(context, cert);
        } catch (Exception ex) {
            Log.e("oaid loadPemFromAssetFile failed");
            setInitFinish();
        }
    }

    private static void initOaid(Context context, String cert) {
        boolean isCertInit = false;
        try {
            // Catching Error rather than Exception also covers failures such as
            // UnsatisfiedLinkError from the native SDK; in that case isCertInit stays false.
            isCertInit = MdidSdkHelper.InitCert(context, cert);
        } catch (Error error) {
            error.printStackTrace();
        }

        if (!isCertInit) {
            // A failed certificate is only logged; InitSdk is still attempted.
            Log.w("initOaid cert init failed");
        }

        startTimeNanos = System.nanoTime();
        try {
            int code = MdidSdkHelper.InitSdk(context, true, true, false, false,
                    new IIdentifierListener() {
                        @Override
                        public void onSupport(IdSupplier supplier) {
                            // A null supplier ends init, while a limited supplier only logs an
                            // event and caches nothing.
                            if (supplier == null) {
                                setInitFinish();
                                Log.e("oaid onSupport: supplier is null");
                            } else if (supplier.isLimited()) {
                                DHLogger.e("000000::SDK_CLIENT_OAID_LIMIT", "401", DHLogJson.Json().log("").toJson());
                            } else {
                                String oaid = supplier.getOAID();
                                Log.d("oaid init success:" + oaid);
                                // Caching the id makes a later init call that reads "dev_oaid"
                                // take the early path.
                                CacheManager.put("dev_oaid", oaid);
                                DHLogger.log("appstart", "101", DHLogJson.Json().data("start_type", "3").toJson());
                                endTimeNanos = System.nanoTime();
                            }
                        }
                    });

            Log.d("oaid code:" + code);
            // Any return code other than 1008610 is logged as a failure event that carries the
            // code.
            if (code != 1008610) {
                DHLogger.e("000000::SDK_CLIENT_OAID_FAIL", "401", DHLogJson.Json().log(code + "").data("error_code", code + "").toJson());
            }
        } catch (Error error) {
            error.printStackTrace();
        } finally {
            // endTimeNanos is assigned only by the success branch of onSupport.
            long time = endTimeNanos - startTimeNanos;
            Log.d("getoaid Time Consume:" + time);
            // This runs after InitSdk returns or throws, so initFinish becomes true here whether
            // or not onSupport has delivered an id yet.
            setInitFinish();
        }
    }
}
