package com.dalvadex.login.channel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalvadex.example.GameTest;
import com.dalvadex.login.channel.taptap.TapApi;
import com.dh.framework.DHFramework;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * init: with meta-data dh_taptap_license_check true the TapTap licence check refuses, visibly, and the game stops.
 * TapApi reads the setting once per process, so this class holds one test.
 */
public class TapLicenseTest extends GameTest {
    public static class SplashActivity extends Activity {
    }

    @Test
    public void enabledLicenceCheckRefusesTheGameButNotTheSplash() throws Exception {
        DHFramework.getInstance().getConf(app()).DATA.putBoolean("dh_taptap_license_check", true);

        // a splash screen is passed over without using up the check ...
        TapApi.getInstance().check(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertNull(ShadowDialog.getLatestDialog());

        // ... which then runs at the game's init: a refusal the player sees, whose only way on is leaving the game
        play();
        assertTrue(lastScreen(), lastScreen().contains("\"未获得正版授权，无法继续游戏。\""));
        assertTrue(play("tap login"), lastScreen().contains("nothing visible matches \"login\""));
        assertTrue(play("tap 退出游戏"), lastScreen().contains("(the game has closed)"));
    }
}
