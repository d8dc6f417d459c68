/*
 * Plays whole login journeys, phone code, password, registration, forgotten password,
 * saved-account history, guest and one-tap, through play(), and checks the screen text and RESULT
 * lines lastScreen() returns. login() finishes any new account's real-name dialog with an adult
 * card so success() can read the onLoginSuccess datum. Static state is reset around each test: the
 * SMS countdown before, the login address after, since some tests point it at a dead port or a
 * local HttpServer. playerPause spaces repeat taps on buttons that drop quick second taps.
 */
package com.dalvadex.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.dalvadex.example.GameTest;
import com.dalvadex.login.dialog.AlertDialog;
import com.dalvadex.login.dialog.Dialog;
import com.dalvadex.login.dialog.HealthGameTipsDialog;
import com.dalvadex.login.dialog.IdcardDialog;
import com.dalvadex.login.dialog.NoticeDialog;
import com.dalvadex.login.ui.phone.ChaptchaLoginFragment;
import com.dalvadex.login.ui.phone.PhoneLoginActivity;
import com.dh.framework.manager.CacheManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The login screens, played from the example game's "login" button as a player does. */
public class LoginScreensTest extends GameTest {
    /**
     * The commit button is tapped by id rather than by its label.
     */
    private static final String[] REAL_NAME = {"type dalvadex_edittext_name 张三",
            "type dalvadex_edittext_idcard 11010519491231002X", "tap dalvadex_btn_commit"};

    /** The SMS countdown is static (it outlives the code screen); each test plays a freshly started app. */
    @Before
    public void freshCountdown() {
        // With both at zero the get-code button sends at once; otherwise a code sent in an earlier
        // test would hold it off.
        ReflectionHelpers.setStaticField(ChaptchaLoginFragment.class, "countdownSeconds", 0);
        ReflectionHelpers.setStaticField(ChaptchaLoginFragment.class, "lastSendTime", 0L);
    }

    /** Tests that cut the server off give the login address back. */
    @After
    public void serverBack() {
        // Also called mid-test to put the server back before a retry.
        CacheManager.put("login", server.baseUrl());
    }

    /**
     * Requests to this port fail, and the app shows its network-error message.
     */
    private static final String OFFLINE = "http://127.0.0.1:1";

    /** Plays the commands and, when a new account meets the real-name dialog, submits an adult's ID card. */
    private String login(String... commands) throws Exception {
        play(commands);
        // The commit button's id on screen marks the real-name dialog; accounts already verified
        // skip it.
        if (lastScreen().contains("#dalvadex_btn_commit")) play(REAL_NAME);
        return lastScreen();
    }

    /** The login datum the game got in onLoginSuccess. */
    private static JSONObject success(String screen) throws Exception {
        // Takes the first success line; greedy .* stays on that line.
        Matcher m = Pattern.compile("RESULT login onLoginSuccess (\\{.*\\})").matcher(screen);
        assertTrue("no login success in:\n" + screen, m.find());
        return new JSONObject(m.group(1));
    }

    /** The login/register buttons ignore a second tap within 1.5 s (WebJsBridge.isFastClick); a player is slower. */
    private static void playerPause() throws InterruptedException {
        // 100 ms over the window.
        Thread.sleep(1600);
    }

    @Test
    public void phoneCodeLogin_wrongCodeRefused() throws Exception {
        play("tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "type dalvadex_et_phone 13912340001", "tap 获取验证码");
        String code = lastSmsCode();
        assertTrue(play().contains("SMS to 13912340001: your login code is " + code));
        // Any code but the real one: 111111 when the sent code happens to be 000000.
        play("type dalvadex_view_et_chaptcha_input " + (code.equals("000000") ? "111111" : "000000"));
        assertTrue(lastScreen().contains("toast: \"验证码错误或已失效\""));
        assertTrue(lastScreen().contains("#dalvadex_view_et_chaptcha_input"));
        // The same input retried with the right code logs in as logintype 2, the number shown
        // masked.
        JSONObject user = success(login("type dalvadex_view_et_chaptcha_input " + code));
        assertEquals("2", user.getString("logintype"));
        assertEquals("139****0001", user.getString("showAccount"));
    }

    @Test
    public void accountLogin_wrongPasswordRefused() throws Exception {
        play("tap login", "tap 其他方式登录", "tap 账号登录", "tap 注册账号", "type dalvadex_view_edittext carol1",
                "type dalvadex_view_pwd_edittext secret1", "tap dalvadex_ql_cb", "tap dalvadex_btn_register");
        // After registering, the account form shows the new name, so only the password is retyped.
        play("type dalvadex_view_pwd_edittext secret2", "tap dalvadex_ql_cb", "tap dalvadex_btn_login");
        assertTrue(lastScreen().contains("toast: \"账号或密码错误\""));
        // A refusal keeps the account form, with its forgot-password link, on screen.
        assertTrue(lastScreen().contains("#dalvadex_tv_btn_forget_pwd"));
        // The login button was tapped just before, so an immediate second tap would be dropped.
        playerPause();
        JSONObject user = success(login("type dalvadex_view_pwd_edittext secret1", "tap dalvadex_btn_login"));
        assertEquals("carol1", user.getString("account"));
    }

    @Test
    public void register_takenNameRefused() throws Exception {
        play("tap login", "tap 其他方式登录", "tap 账号登录", "tap 注册账号", "type dalvadex_view_edittext dave1",
                "type dalvadex_view_pwd_edittext secret1", "tap dalvadex_ql_cb", "tap dalvadex_btn_register");
        assertTrue(lastScreen().contains("toast: \"注册成功\""));
        assertTrue(lastScreen().contains("edit #dalvadex_view_edittext = \"dave1\""));
        playerPause();
        // The name differs only in case, and it is still refused as taken.
        play("tap 注册账号", "type dalvadex_view_edittext DAVE1", "type dalvadex_view_pwd_edittext other12",
                "tap dalvadex_ql_cb", "tap dalvadex_btn_register");
        assertTrue(lastScreen().contains("toast: \"该账号已被注册\""));
        assertTrue(lastScreen().contains("#dalvadex_tv_btn_forget_pwd"));
    }

    @Test
    public void forgottenPassword_newPasswordLogsIn() throws Exception {
        play("tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "type dalvadex_et_phone 13712340003", "tap 获取验证码");
        // A phone account made first, so the number can later serve as an account name with a
        // password.
        String id = success(login("type dalvadex_view_et_chaptcha_input " + lastSmsCode())).getString("accountid");
        play("tap logout", "tap login", "tap 其他方式登录", "tap 账号登录", "tap 忘记密码",
                "type dalvadex_view_edittext 13712340003", "tap 下一步");
        assertTrue(play().contains("SMS to 13712340003: your chpwd code is " + lastSmsCode()));
        play("type dalvadex_view_et_chaptcha_input " + lastSmsCode(), "type dalvadex_view_pwd_edittext newpass1");
        // The first submit goes to the offline address and must fail with a toast.
        CacheManager.put("login", OFFLINE);
        play("tap dalvadex_btn_next");
        assertTrue(lastScreen().contains("toast: \"网络异常\""));
        serverBack();
        // The next tap repeats the same button right after the failed one.
        playerPause();
        play("tap dalvadex_btn_next");
        assertTrue(lastScreen().contains("toast: \"密码修改成功\""));
        JSONObject user = success(login("type dalvadex_view_edittext 13712340003", "type dalvadex_view_pwd_edittext newpass1",
                "tap dalvadex_ql_cb", "tap dalvadex_btn_login"));
        assertEquals(id, user.getString("accountid"));
        // Number plus new password logs in with account type 1 and the same accountid as the phone
        // login.
        assertEquals("1", user.getString("logintype"));
    }

    @Test
    public void historyAccounts_pickOneAndDeleteOne() throws Exception {
        // Two saved accounts: one from one-tap, one from a phone code.
        JSONObject quick = success(login("tap login", "tap dalvadex_ql_cb", "tap 一键登录"));
        play("tap logout", "tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "type dalvadex_et_phone 13612340006", "tap 获取验证码");
        JSONObject phone = success(login("type dalvadex_view_et_chaptcha_input " + lastSmsCode()));
        play("tap logout", "tap login", "tap dalvadex_sp_im_btn");
        List<String> listed = rows();
        // Only the set is checked, since the list order is not fixed here; the second row is then
        // mapped back to its account.
        assertEquals(Set.of(quick.getString("showAccount"), phone.getString("showAccount")), new HashSet<>(listed));
        JSONObject second = listed.get(1).equals(phone.getString("showAccount")) ? phone : quick;
        assertEquals(second.getString("accountid"), success(login("tap " + listed.get(1), "tap 进入游戏")).getString("accountid"));

        play("tap logout", "tap login", "tap dalvadex_sp_im_btn");
        List<String> before = rows();
        play("tap dalvadex_item_btn");
        // The item button tapped is the first row's, as the remaining list shows.
        assertEquals(before.subList(1, 2), rows());
        JSONObject left = before.get(1).equals(phone.getString("showAccount")) ? phone : quick;
        // The account left in the list still logs in.
        assertEquals(left.getString("accountid"), success(login("tap " + before.get(1), "tap 进入游戏")).getString("accountid"));
    }

    /** The accounts the history list shows, top first. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Each row's account text sits just before its #dalvadex_item_account id in the screen
        // dump; \S+ takes masked numbers, which have no spaces.
        Matcher m = Pattern.compile("\"(\\S+)\" #dalvadex_item_account").matcher(lastScreen());
        while (m.find()) rows.add(m.group(1));
        return rows;
    }

    @Test
    public void historyAccounts_deletingAnotherRowKeepsTheShownOneForLogin() throws Exception {
        login("tap login", "tap dalvadex_ql_cb", "tap 一键登录");
        for (String phone : new String[] {"13612340007", "13612340008"}) {
            // Reset between the two phone logins so the second get-code is not held back by the
            // first one's countdown.
            freshCountdown();
            play("tap logout", "tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "type dalvadex_et_phone " + phone, "tap 获取验证码");
            login("type dalvadex_view_et_chaptcha_input " + lastSmsCode());
        }
        play("tap logout", "tap login", "tap dalvadex_sp_im_btn");
        List<String> before = rows();
        // Three saved accounts: the one-tap account and the two phone accounts.
        assertEquals(3, before.size());
        play("tap " + before.get(1), "tap dalvadex_sp_im_btn", "tap dalvadex_item_btn", "back");
        // After the deletion only the third row stays listed, and entering the game logs into that
        // account.
        assertEquals(List.of(before.get(2)), rows());
        assertEquals(before.get(2), success(login("tap 进入游戏")).getString("showAccount"));
    }

    @Test
    public void pendingDeletion_failedCancelRequestFailsTheLogin() throws Exception {
        play("tap login", "tap 其他方式登录", "tap 账号登录", "tap 注册账号", "type dalvadex_view_edittext logoff_eve",
                "type dalvadex_view_pwd_edittext secret1", "tap dalvadex_ql_cb", "tap dalvadex_btn_register");
        playerPause();
        play("type dalvadex_view_pwd_edittext secret1", "tap dalvadex_ql_cb", "tap dalvadex_btn_login");
        // This account meets a continue-login prompt before it can log in.
        assertTrue(lastScreen().contains("继续登录"));
        // The request sent by that prompt goes to the offline address, so the login fails and the
        // game screen comes back.
        CacheManager.put("login", OFFLINE);
        assertTrue(play("tap 继续登录").contains("RESULT login onLoginFail 网络异常"));
        assertTrue(lastScreen().contains("== ExampleGameActivity\n"));
    }

    @Test
    public void guestReplyNotJsonOrBoundWithoutChannels_failsTheLogin() throws Exception {
        // Reply read by the handler on each request; the first is HTML, not JSON.
        String[] reply = {"<html>502</html>"};
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            byte[] b = reply[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fake.start();
        try {
            play("tap login", "tap 其他方式登录", "tap dalvadex_ql_cb");
            // The address is switched after the form is open and before the guest tap.
            CacheManager.put("login", "http://127.0.0.1:" + fake.getAddress().getPort());
            assertTrue(play("tap 游客登录").contains("RESULT login onLoginFail 登录返回数据异常"));
            // A JSON reply with code 11007 and an empty datum array; the login fails with its
            // resultInfo.
            reply[0] = "{\"resultCode\":11007,\"resultInfo\":\"游客账号已绑定\",\"datum\":[]}";
            playerPause();
            assertTrue(play("tap 游客登录").contains("RESULT login onLoginFail 游客账号已绑定"));
        } finally {
            fake.stop(0);
        }
    }

    /** A process restore rebuilds the shown form screens and dialogs through their public no-argument constructors. */
    @Test
    public void formScreensAndDialogs_surviveAProcessRestore() throws Exception {
        play("tap login", "tap 其他方式登录", "tap 账号登录", "tap 注册账号");
        // Reads the stack of activity controllers kept by phone; the last one is the form on top.
        List<ActivityController<?>> stack = ReflectionHelpers.getField(phone, "stack");
        ActivityController<?> form = stack.get(stack.size() - 1);
        Activity a = form.get();
        // Each dialog goes on the same activity under its own tag, built through newInstance.
        AlertDialog.newInstance("提示", "a", "取消", "继续").showDialog(a, "alert");
        Dialog.newInstance("提示", "b", "切换", "绑定", true).showDialog(a, "dialog");
        HealthGameTipsDialog.newInstance("c", true).showDialog(a, "health");
        IdcardDialog.newInstance("t", "1").showDialog(a, "idcard");
        NoticeDialog.newInstance("请确认身份信息").showDialog(a, "notice");
        play("list");
        assertTrue(lastScreen().contains("请确认身份信息"));
        Bundle saved = new Bundle();
        // The form's saved state seeds a fresh PhoneLoginActivity, whose fragment manager must
        // find the idcard dialog again by tag.
        form.saveInstanceState(saved);
        ActivityController<PhoneLoginActivity> restored = Robolectric.buildActivity(PhoneLoginActivity.class).setup(saved);
        assertNotNull(restored.get().getFragmentManager().findFragmentByTag("idcard"));
        // Tears the restored activity down so it does not linger into later tests.
        restored.pause().stop().destroy();
    }

    @Test
    public void guestFromTheForm() throws Exception {
        // Closing the guest dialog goes on as a guest, logintype 10.
        JSONObject user = success(login("tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "tap 游客登录", "tap 关闭"));
        assertEquals("10", user.getString("logintype"));
    }

    @Test
    public void agreementMustBeTicked_dialogAgreeGoesOn() throws Exception {
        // With the box unticked, the get-code tap opens the agreement dialog; cancelling leaves
        // the box unticked, shows a toast and sends no code.
        play("tap login", "tap 其他方式登录", "type dalvadex_et_phone 13912340005", "tap 获取验证码",
                "tap dalvadex_agreement_btn_cancel");
        assertTrue(lastScreen().contains("toast: \"请先阅读并同意用户协议和隐私政策\""));
        assertTrue(lastScreen().contains("check [ ] \"\" #dalvadex_ql_cb"));
        assertNull(lastSmsCode());
        // Agreeing sends the code in the same flow and the code screen follows.
        play("tap 获取验证码", "tap dalvadex_agreement_btn_agree");
        assertTrue(play().contains("SMS to 13912340005: your login code"));
        assertTrue(lastScreen().contains("#dalvadex_view_et_chaptcha_input"));
        // Closing the code screen cancels the login.
        assertTrue(play("tap dalvadex_iv_close").contains("RESULT login onLoginCancel"));
    }

    @Test
    public void agreementLinks_openTheProtocolPages() throws Exception {
        play("tap login", "tap 其他方式登录", "tap 用户协议");
        assertTrue(lastScreen().contains("web #dh_web " + server.baseUrl() + "/protocol/user"));
        // Closing the first page returns to the form before the second link is tapped.
        play("tap 关闭", "tap 隐私政策");
        assertTrue(lastScreen().contains("web #dh_web " + server.baseUrl() + "/protocol/privacy"));
    }

    @Test
    public void forgottenPassword_noPhoneBound_linkOpensPassportPage() throws Exception {
        // An account without a bound phone gets a notice whose link text is the server URL;
        // tapping it opens the passport page in ProtocolWebActivity.
        play("tap login", "tap 其他方式登录", "tap 账号登录", "tap 忘记密码", "type dalvadex_view_edittext nophone1", "tap 下一步");
        assertTrue(lastScreen().contains("当前账号并没有绑定手机"));
        play("tap " + server.baseUrl());
        assertTrue(lastScreen().contains("== ProtocolWebActivity"));
        assertTrue(lastScreen().contains("web #dalvadex_protocol_webview " + server.baseUrl() + "/wap/index.aspx"));
    }

    @Test
    public void oneTapLogin_maskedNumber() throws Exception {
        play("tap login");
        // The masked number on the one-tap screen is a 1[3-9] prefix plus a digit, four asterisks
        // and four digits; the same string must come back as showAccount.
        Matcher m = Pattern.compile("\"(1[3-9]\\d\\*{4}\\d{4})\" #dalvadex_quick_phonenum").matcher(lastScreen());
        assertTrue(lastScreen(), m.find());
        JSONObject user = success(login("tap dalvadex_ql_cb", "tap 一键登录"));
        assertEquals("3", user.getString("logintype"));
        assertEquals(m.group(1), user.getString("showAccount"));
    }
}
