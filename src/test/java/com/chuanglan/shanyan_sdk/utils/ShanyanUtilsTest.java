package com.chuanglan.shanyan_sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;

/** The bundled Shanyan utilities (mobile-data switch before a number pre-fetch, MD5). */
@RunWith(RobolectricTestRunner.class)
public class ShanyanUtilsTest {
    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("shanyan_share_data", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions("android.permission.CHANGE_WIFI_STATE");
    }

    /** Runs one check (switch wanted, pre-init not done, mode 1) and tells how many mobile-data requests are open. */
    private int check(boolean wanted, int mode) {
        MobileNetworkChecker.getInstance().checkMobileNetwork(app, wanted, mode, 3000);
        return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().size();
    }

    @Test
    public void switchOnRequestsMobileDataAtMostFiveTimes() {
        sp.edit().putString("cl_jm_d3", "1").apply();
        for (int i = 1; i <= 6; i++) {
            assertEquals(Math.min(i, 5), check(true, 1));
        }
        assertEquals(5, sp.getInt("cl_jm_f3", 0));
    }

    @Test
    public void everyConditionOfTheSwitchMustHold() {
        assertEquals(0, check(true, 1));                      // switch "0" (default) on a non-OPPO phone
        ShadowBuild.setManufacturer("oppo");
        ShadowBuild.setVersionRelease("Tiramisu");
        assertEquals(0, check(true, 1));                      // unreadable OS version: swallowed, no switch

        ShadowBuild.setVersionRelease("8.1.0");               // switch "0" but OPPO on Android 6-9
        assertEquals(0, check(false, 1));                     //   not wanted by the caller
        assertEquals(0, check(true, 2));                      //   other mode
        sp.edit().putBoolean("cl_jm_f1", true).apply();
        assertEquals(0, check(true, 1));                      //   pre-init already done
        sp.edit().putBoolean("cl_jm_f1", false).apply();
        shadowOf(app).denyPermissions("android.permission.CHANGE_WIFI_STATE");
        assertEquals(0, check(true, 1));                      //   permission missing
        assertEquals(0, sp.getInt("cl_jm_f3", 0));            // none of these counted as an attempt
        shadowOf(app).grantPermissions("android.permission.CHANGE_WIFI_STATE");
        assertEquals(1, check(true, 1));                      //   all hold
    }

    @Test
    public void md5IsUpperCaseHexOfUtf8AndNullForNoText() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Utils.md5("abc"));
        assertEquals("A7BAC2239FCDCB3A067903D8077C4A07", Md5Utils.md5("中文"));
        assertEquals(Md5Utils.md5("中文"), Md5Utils.md5("中文".getBytes(StandardCharsets.UTF_8)));
        assertNull(Md5Utils.md5(""));
        assertNull(Md5Utils.md5((String) null));
        assertNull(Md5Utils.md5((byte[]) null));
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5Utils.md5(new byte[0]));
    }
}
