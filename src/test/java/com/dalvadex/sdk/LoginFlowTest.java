/*
 * Drives the example game's login and logout buttons through scripted play commands and checks the
 * SDK's screens and the RESULT lines it prints. Before each test the loginRequired flag is cleared
 * and the config's channel list is narrowed, so login opens the phone form or the history screen
 * instead of one-tap login. play runs command strings such as "tap X" or "type id text" and
 * returns the printed output, and lastScreen describes the current screen. The helpers pick RESULT
 * lines out of that output, parse the last login success as JSON, register accounts over HTTP and
 * search the dialogs shown so far for text. restartGame closes the game and reloads the config, so
 * a saved login has to survive that step.
 */
package com.dalvadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.example.GameTest;
import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The login jobs as a game and its player run them: DHSDKAPI login / logout from the example game's buttons,
 * the player tapping the SDK's screens, the stand-in server answering. One-tap login is switched off here
 * (its pre-fetch result stays for the process), so login opens the phone form or the history screen.
 */
public class LoginFlowTest extends GameTest {
    /**
     * Script for a guest sign-in from the phone form: it taps dalvadex_ql_cb before the guest
     * button, and the final tap on 关闭 closes the guest-account notice that appears before the
     * login result is reported.
     */
    private static final String[] GUEST_FROM_FORM = {"tap login", "tap dalvadex_ql_cb", "tap 游客登录", "tap 关闭"};
    /**
     * Fills and submits the real-name form that a fresh account's first login shows; the login
     * success is reported only after this step, so tests read lastLogin from this script's output.
     */
    private static final String[] REAL_NAME = {"type dalvadex_edittext_name 张三",
            "type dalvadex_edittext_idcard 11010519491231002X", "tap 提交认证"};

    @Before
    public void freshStartWithoutOneTap() throws Exception {
        DALVADEXPlatform.loginRequired = false; // as in a new process: an earlier test's logout is not carried over
        // Tests that need one-tap login must reload the shipped config; restartGame reapplies this
        // switch-off right after loadConfig for that reason.
        noOneTapLogin();
    }

    private void noOneTapLogin() throws Exception {
        // A channel list of a single entry leaves one-tap login off; loadConfig brings back the
        // shipped list, which turns it on again.
        config.put("oauthValueAndRoid", new JSONArray("[\"qq\"]"));
    }

    @Test
    public void loginShowsTheConfiguredNoticeFirstThenTheLoginScreens() throws Exception {
        // The notice comes before the phone form: the first screen is a dialog holding this text,
        // and only closing it with dalvadex_iv_close opens the form.
        config.put("notice", "停服维护公告");
        play("tap login");
        assertTrue(lastScreen(), lastScreen().contains("/ dialog") && lastScreen().contains("停服维护公告"));
        assertFalse(lastScreen().contains("PhoneLoginActivity"));
        play("tap dalvadex_iv_close");
        assertTrue(lastScreen(), lastScreen().contains("== PhoneLoginActivity") && lastScreen().contains("手机号登录"));
    }

    @Test
    public void loginClosedByConfigFailsWithoutScreens() throws Exception {
        // With openLogin set to "0" the SDK fails the login through the callback with the message
        // checked below and starts no login activity.
        config.put("openLogin", "0");
        String out = play("tap login");
        assertTrue(out, out.contains("RESULT login onLoginFail 当前游戏未开放登录"));
        assertFalse(out, out.contains("PhoneLoginActivity"));
    }

    @Test
    public void savedLoginLogsInAgainAfterARestartWithTheWelcome() throws Exception {
        // The new account's first login goes through account login and the real-name form; its
        // accountid is kept for comparison after the restart.
        register("alice");
        play(accountLogin("alice"));
        JSONObject first = lastLogin(play(REAL_NAME));

        restartGame();
        String out = play("tap login");
        // Cuts the output at its last "commands:" marker so the check sees only what followed the
        // tap after the restart.
        String afterRestart = out.substring(out.lastIndexOf("commands:"));
        assertFalse(afterRestart, afterRestart.contains("PhoneLoginActivity"));
        JSONObject again = lastLogin(out);
        assertEquals(first.getString("accountid"), again.getString("accountid"));
        assertEquals(2, results(out, "login onLoginSuccess").size());
        // dialogShowed also searches dialogs that are already closed, because the welcome may be
        // gone by the time play returns.
        assertTrue("welcome dialog with the account", dialogShowed("alice", "欢迎回来"));
    }

    @Test
    public void guestFirstConfigSignsInAsGuestWithoutScreens() throws Exception {
        // With firstlogin set to "guest" the form is skipped: the SDK signs in as guest, shows the
        // guest notice and reports the login once the notice is closed, with logintype "10".
        config.put("firstlogin", "guest");
        play("tap login");
        assertFalse(lastScreen().contains("PhoneLoginActivity"));
        assertTrue(lastScreen(), lastScreen().contains("当前账号是游客账号"));
        String out = play("tap 关闭");
        assertEquals("10", lastLogin(out).getString("logintype"));
    }

    @Test
    public void accountPendingDeletionAsksAndContinuingCancelsTheDeletion() throws Exception {
        // This account's login is interrupted by a prompt offering 继续登录; cancelling it fails the
        // login with 取消登录.
        register("logoff_bob");
        play(accountLogin("logoff_bob"));
        assertTrue(lastScreen(), lastScreen().contains("继续登录"));
        String out = play("tap 取消");
        assertTrue(out, out.contains("RESULT login onLoginFail 取消登录"));

        play(accountLogin("logoff_bob"));
        play("tap 继续登录");
        out = play(REAL_NAME);
        assertEquals("logoff_bob", lastLogin(out).getString("account"));
        // The deletion is cancelled on the server: the next sign-in is a plain one.
        out = play("tap logout", "tap login", "tap 进入游戏");
        assertEquals(2, results(out, "login onLoginSuccess").size());
        // Picking the history account with 进入游戏 signs in directly, and the deletion prompt does
        // not come back.
        assertFalse(lastScreen(), lastScreen().contains("继续登录"));
    }

    @Test
    public void destroyedAccountFailsAndTheNextLoginOpensTheFormNotTheHistory() throws Exception {
        register("destroyed_carl");
        // The guest login leaves one account in the history, so the next login opens the history
        // screen rather than the form.
        play(GUEST_FROM_FORM);
        play("tap logout", "tap login");
        assertTrue(lastScreen(), lastScreen().contains("选择账号登录"));
        play("tap 其他方式登录");
        String out = play(accountLogin("destroyed_carl"));
        assertTrue(out, out.contains("RESULT login onLoginFail 该账号已注销"));
        // The failure is kept in the cache as destroyedAccount "true"; after that, the next login
        // opens the phone form instead of the history, even though the guest account was saved
        // there.
        assertEquals("true", CacheManager.getString("destroyedAccount"));

        play("tap 关闭", "tap login");
        assertTrue(lastScreen(), lastScreen().contains("手机号登录"));
        assertFalse(lastScreen().contains("选择账号登录"));
    }

    @Test
    public void logoutReportsAndTheNextLoginOffersTheOneHistoryAccount() throws Exception {
        // The guest's account and accountid are kept to compare after logging out and back in.
        JSONObject guest = lastLogin(play(GUEST_FROM_FORM));
        play("tap logout");
        assertTrue(lastScreen(), lastScreen().contains("RESULT login onLogoutSuccess"));
        play("tap login");
        assertTrue(lastScreen(), lastScreen().contains("选择账号登录") && lastScreen().contains(guest.getString("account")));
        // 进入游戏 signs in with the offered history account, and 关闭 dismisses the guest notice; the
        // success line then carries the same accountid.
        String out = play("tap 进入游戏", "tap 关闭");
        assertEquals(guest.getString("accountid"), lastLogin(out).getString("accountid"));
    }

    @Test
    public void resumeRerunsInit2AndDestroyStopsTheHeartbeat() throws Exception {
        play("tap login");
        // The app id is blanked while the login screen is open; closing the screen resumes the
        // game activity, and the check below expects the resume to write "1001" back.
        CacheManager.put("dh_appId", "");
        play("tap 关闭");
        assertEquals("1001", CacheManager.getString("dh_appId"));

        // A successful guest login produces the callback line with code 10000, and a heartbeat
        // message 0 stays queued on the framework's main-loop handler until closeGame removes it.
        String out = play(GUEST_FROM_FORM);
        assertTrue(out, out.contains("RESULT callback onDALVADEXResult 10000 0"));
        assertTrue("next beat scheduled", DHFramework.MAINLOOP_HANDLER.hasMessages(0));
        closeGame();
        assertFalse("beat left after the game closed", DHFramework.MAINLOOP_HANDLER.hasMessages(0));
    }

    @Test
    public void dialogDismissedRightAfterShowingDoesNotStayOpen() throws Exception {
        play("list");
        BaseDialogFragment dialog = new BaseDialogFragment();
        dialog.showDialog(game(), "early");
        dialog.dismissDialog(); // before the fragment transaction has run
        // Settling the phone after the dismiss lets the pending show transaction run; the dialog
        // must still end up not showing.
        play("list");
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    // ---------------------------------------------------------------- helpers

    private void restartGame() throws Exception {
        // Clearing phone and reloading the config makes the next play start the game anew, and the
        // one-tap switch-off is applied again.
        closeGame();
        phone = null;
        loadConfig();
        noOneTapLogin();
    }

    /**
     * Account-login script: it switches to the account tab, types the name and the password
     * pass1234 that register sets, taps dalvadex_ql_cb and then the login button.
     */
    private static String[] accountLogin(String name) {
        return new String[] {"tap login", "tap 账号登录", "type dalvadex_view_edittext " + name,
                "type dalvadex_view_pwd_edittext pass1234", "tap dalvadex_ql_cb", "tap dalvadex_btn_login"};
    }

    /** Registers an account with password pass1234 through the server's own API. */
    private static void register(String name) throws Exception {
        // The server expects the lowercase hex MD5 of pass1234; %032x pads the BigInteger to 32
        // digits, so a digest whose first byte is below 0x10 keeps its leading zero.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("pass1234".getBytes(StandardCharsets.UTF_8))));
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "/Native/AjaxRegSDKHandler.ashx").openConnection();
        con.setDoOutput(true);
        try (OutputStream o = con.getOutputStream()) {
            // Form-encoded body for app 1001; the name is sent unescaped, so names must stay
            // URL-safe, as the ones used here are.
            o.write(("action=accountreg&appid=1001&username=" + name + "&userpwd=" + md5).getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Registration must answer resultCode 10000; on failure the raw reply becomes the
        // assertion message.
        assertEquals(reply, 10000, new JSONObject(reply).getInt("resultCode"));
    }

    /**
     * Collects, in order, the text after "RESULT <event>" on each output line that starts with it;
     * for the line "RESULT login onLoginSuccess {...}" and the event "login onLoginSuccess" it
     * yields "{...}". A prefix in the middle of a line is not counted.
     */
    private static List<String> results(String out, String event) {
        List<String> found = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("RESULT " + event)) found.add(line.substring(("RESULT " + event).length()).trim());
        }
        return found;
    }

    /**
     * Fails the test when the output holds no login success; otherwise it parses the last one, so
     * a script with several logins yields the latest.
     */
    private static JSONObject lastLogin(String out) throws Exception {
        List<String> logins = results(out, "login onLoginSuccess");
        assertFalse(out, logins.isEmpty());
        return new JSONObject(logins.get(logins.size() - 1));
    }

    /** True when some dialog shown so far (also one already closed) held a text with all the words. */
    private static boolean dialogShowed(String... words) {
        // getShownDialogs lists the dialogs shown under Robolectric, dismissed ones included; a
        // dialog without a window is skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && hasText(d.getWindow().getDecorView(), words)) return true;
        }
        return false;
    }

    /**
     * Depth-first search in which a TextView matches only when its own text contains every word,
     * so words split across two views do not match; an empty word list matches any TextView.
     */
    private static boolean hasText(View v, String... words) {
        if (v instanceof TextView) {
            String text = String.valueOf(((TextView) v).getText());
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), words)) return true;
            }
        }
        return false;
    }
}
