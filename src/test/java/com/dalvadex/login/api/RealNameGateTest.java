/*
 * Drives the example game through play() commands and reads lastScreen() and RESULT lines to check
 * the gate IndulgeChecker runs after a login: the ID-card dialog, the guest dialog, the play-time
 * tips dialog and the callbacks to the game. Several tests call
 * IndulgeChecker.getInstance().checkLogin directly with hand-built login data and the recorder
 * listener, so outcomes land in events in call order. A test that needs another server swaps the
 * "login" address in CacheManager and puts server.baseUrl() back in a finally block. Repeat
 * ID-card submits are spaced with waitOutFastClick.
 */
package com.dalvadex.login.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.dalvadex.example.GameTest;
import com.dalvadex.login.common.listener.LoginListener;
import com.dh.framework.manager.CacheManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The real-name and anti-addiction gate after every login (IndulgeChecker, its dialogs, the heartbeat). */
public class RealNameGateTest extends GameTest {
    /**
     * Two ID-card numbers used as test input: the server answers ADULT with isAdult 1 and MINOR
     * with indulge 1, as the tests below assert.
     */
    private static final String ADULT = "11010519491231002X", MINOR = "110105201501010017";
    /**
     * Listener calls in arrival order, as "success <data>", "fail <msg>", "logout" or "cancel";
     * JUnit 4 builds a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The prefixes written here are compared as exact strings by the asserts, so they must stay in
     * step with them.
     */
    private final LoginListener recorder = new LoginListener() {
        public void onLoginSuccess(String data) { events.add("success " + data); }
        public void onLogoutSuccess() { events.add("logout"); }
        public void onLoginCancel() { events.add("cancel"); }
        public void onLoginFail(String msg) { events.add("fail " + msg); }
    };

    @Test
    public void idCardDialog_refusesBadCard_thenValidCardIsRecheckedToSuccessAndHeartbeat() throws Exception {
        // The first card is refused by the dialog itself: a format toast, the submit button still
        // shown and no login result at all.
        String out = play("tap login", "tap dalvadex_ql_cb", "tap 一键登录", "type dalvadex_edittext_name 张三",
                "type dalvadex_edittext_idcard 110101199003071234", "tap 提交认证");
        assertTrue(lastScreen().contains("toast: \"身份证号码格式不正确\""));
        assertTrue(lastScreen().contains("button \"提交认证\""));
        assertFalse(out.contains("RESULT login"));
        // The previous tap was a submit, so one at once would fall inside the 1.5 s window and be
        // dropped.
        waitOutFastClick();
        // Only the card field is retyped; the name typed earlier stays in the still-open dialog.
        out = play("type dalvadex_edittext_idcard " + ADULT, "tap 提交认证");
        // result() takes the last success line, so the success datum read here is the latest one,
        // with the real-name data after the recheck.
        JSONObject indulge = indulge(result(out, "login onLoginSuccess"));
        assertEquals(1, indulge.getInt("isRealNameAuth"));
        assertEquals(1, indulge.getInt("isAdult"));
        assertTrue(out.contains("RESULT callback onDALVADEXResult 10000 0 "));
    }

    @Test
    public void guestDialog_switchAccountOpensLogin_level1MaySkip() throws Exception {
        // A new device id per test means a new guest, so the guest dialog shows again rather than
        // being passed by an earlier run.
        play(guestLogin("dev-switch"));
        String screen = lastScreen();
        assertTrue(screen.contains("当前账号是游客账号"));
        assertTrue(screen.contains("button \"切换账号\"") && screen.contains("button \"绑定账号\""));
        // The close icon shows for this guest; the last step of the test closes the dialog and
        // still logs in, so the close icon lets the guest go on without binding.
        assertTrue(screen.contains("#dalvadex_iv_close"));
        // Switching account logs the guest out first, then the phone form opens.
        play("tap 切换账号");
        assertTrue(lastScreen().contains("RESULT login onLogoutSuccess"));
        assertTrue(lastScreen().contains("== PhoneLoginActivity"));
        // Closing the guest dialog instead of binding lets the login finish as a guest, logintype
        // 10.
        String out = play("tap 其他方式登录", "tap dalvadex_ql_cb", "tap 游客登录", "tap 关闭");
        assertEquals("10", result(out, "login onLoginSuccess").getString("logintype"));
        assertTrue(lastScreen().contains("RESULT callback onDALVADEXResult 10000 0 "));
    }

    @Test
    public void guestBindsFromGuestDialog_boundAccountThenPassesIdCard() throws Exception {
        play(guestLogin("dev-bind"));
        // Registering a new account replaces the guest; that account has no real name yet, so the
        // ID-card dialog follows the register toast at once.
        play("tap 绑定账号", "tap 绑定已有账号", "tap 注册并绑定", "type dalvadex_view_edittext carol01",
                "type dalvadex_view_pwd_edittext secret12", "tap dalvadex_ql_cb", "tap dalvadex_btn_register");
        assertTrue(lastScreen().contains("toast: \"注册成功\""));
        assertTrue(lastScreen().contains("button \"提交认证\""));
        String out = play("type dalvadex_edittext_name 张三", "type dalvadex_edittext_idcard " + ADULT, "tap 提交认证");
        JSONObject login = result(out, "login onLoginSuccess");
        // The success datum belongs to the registered account, not to the guest the flow began
        // with.
        assertEquals("carol01", login.getString("account"));
        assertEquals(1, indulge(login).getInt("isRealNameAuth"));
    }

    @Test
    public void minorWithoutPlayTimeLeft_heartbeatTellsGame_playTimeDialogBlocks() throws Exception {
        // For a minor the submit goes through an extra confirm step before the login succeeds.
        String out = play("tap login", "tap dalvadex_ql_cb", "tap 一键登录", "type dalvadex_edittext_name 李四",
                "type dalvadex_edittext_idcard " + MINOR, "tap 提交认证", "tap 确认提交");
        JSONObject login = result(out, "login onLoginSuccess");
        assertEquals(1, indulge(login).getInt("indulge"));
        assertTrue(out.contains("RESULT callback onDALVADEXResult 10000 0 "));
        // The minor has played 91 minutes today (beats 100 s apart, ending now).
        long now = System.currentTimeMillis();
        // Worked numbers: the first beat is 5460 s before now and the step is 100 s, so 55 beats
        // run, the last one 60 s before now, spanning 90 minutes, the limit the dialog later
        // names.
        for (long t = now - 91 * 60_000L; t <= now; t += 100_000) {
            post("/platform/heartbeat", "action=heartbeat&accountid=" + login.getString("accountid")
                    + "&token=" + login.getString("token") + "&t=" + t);
        }
        // Runs main-looper tasks due within the next 60 s on Robolectric's clock; the 20002
        // callback is only looked for after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        play("list");
        assertTrue(lastScreen().contains("RESULT callback onDALVADEXResult 20002 1 "));

        // A new login of the same one-tap account now meets the play-time dialog, which offers
        // switching account but no binding.
        play("tap logout", "tap login", "tap dalvadex_ql_cb", "tap 一键登录");
        String screen = lastScreen();
        assertTrue(screen.contains("游戏时长（90分钟）已用完"));
        assertTrue(screen.contains("button \"切换账号\""));
        assertFalse(screen.contains("绑定账号"));
        // Closing that dialog fails the login with the server's message and also logs out.
        play("tap 关闭");
        assertTrue(lastScreen().contains("RESULT login onLoginFail 根据防沉迷规定，您今日的游戏时长（90分钟）已用完"));
        assertTrue(lastScreen().contains("RESULT login onLogoutSuccess"));
        // Choosing switch account instead logs out and opens the phone form with no success in
        // between.
        play("tap login", "tap dalvadex_ql_cb", "tap 一键登录", "tap 切换账号");
        assertTrue(lastScreen().contains("RESULT login onLogoutSuccess"));
        assertTrue(lastScreen().contains("== PhoneLoginActivity"));
        assertFalse(lastScreen().contains("RESULT login onLoginSuccess"));
    }

    @Test
    public void checkLogin_skipsWithoutIndulgeData_unknownLevelOrTimeLeft_blocksIndulgeLevel2() throws Exception {
        // Starts the game before the checker is called directly, so its dialogs have a screen to
        // show on.
        play();
        IndulgeChecker gate = IndulgeChecker.getInstance();
        // Each datum must reach onLoginSuccess unchanged: no userinfo, empty userinfo, indulge
        // data with only level 2, level 3 without a real name, and userinfo given as a JSON string
        // for a minor with 30 minutes left.
        String[] passing = {"{\"accountid\":\"1\"}", "{\"accountid\":\"1\",\"userinfo\":{}}",
                datum("1", "{\"realNameAuthLevel\":2}"),
                datum("1", "{\"isRealNameAuth\":0,\"realNameAuthLevel\":3,\"indulgeLevel\":0}"),
                "{\"accountid\":\"1\",\"userinfo\":\"{\\\"indulge\\\":{\\\"isRealNameAuth\\\":1,\\\"realNameAuthLevel\\\":0,"
                        + "\\\"indulge\\\":1,\\\"indulgeLevel\\\":1,\\\"remainTime\\\":30}}\"}"};
        for (String d : passing) gate.checkLogin(d, recorder);
        // Exact count and order show that none of them opened a dialog, failed or called back
        // twice.
        assertEquals(passing.length, events.size());
        for (int i = 0; i < passing.length; i++) assertEquals("success " + passing[i], events.get(i));
        assertFalse(play("list").contains("/ dialog"));

        // indulge 1 with indulgeLevel 2 blocks; the dialog shows sdkInfo, which is also the fail
        // message.
        String blocked = "{\"isRealNameAuth\":1,\"realNameAuthLevel\":0,\"indulge\":1,\"indulgeLevel\":2,\"sdkInfo\":\"禁止游戏\"}";
        gate.checkLogin(datum("1", blocked), recorder);
        play("list");
        // A non-guest login gets no bind button in the block dialog.
        assertTrue(lastScreen().contains("禁止游戏") && !lastScreen().contains("绑定账号"));
        play("tap 关闭");
        assertEquals("fail 禁止游戏", events.get(passing.length));
        // The same block for logintype 10, the guest type, adds the bind button.
        gate.checkLogin(datum("10", blocked), recorder);
        play("list");
        assertTrue(lastScreen().contains("button \"绑定账号\""));
    }

    @Test
    public void guestBindCancelled_level1GoesOn_level2FailsLogin() throws Exception {
        String out = play(guestLogin("dev-cancel"));
        // At the guest's own level, closing the bind screen still lets the login succeed.
        out = play("tap 绑定账号", "tap 关闭");
        JSONObject guest = result(out, "login onLoginSuccess");
        assertEquals("10", guest.getString("logintype"));

        // indulge() returns the nested object itself, so these puts change guest and
        // guest.toString() carries level 2 and heartbeatValue 0.
        indulge(guest).put("realNameAuthLevel", 2).put("heartbeatValue", 0);
        IndulgeChecker.getInstance().checkLogin(guest.toString(), recorder);
        play("list");
        assertTrue(lastScreen().contains("当前账号是游客账号"));
        // At level 2 the guest dialog has no close icon, and closing the bind screen ends in a
        // fail.
        assertFalse(lastScreen().contains("#dalvadex_iv_close"));
        play("tap 绑定账号", "tap 关闭");
        // Only one event: the earlier success from play() went to the game's own listener, not to
        // recorder.
        assertEquals(List.of("fail 未进行实名"), events);
    }

    @Test
    public void guestOutOfPlayTimeBindsFromTheTipsDialog_boundAccountPassesTheGate() throws Exception {
        play(guestLogin("dev-tips"));
        JSONObject guest = result(play("tap 关闭"), "login onLoginSuccess");
        // Real-named but blocked by indulgeLevel 2, so the tips dialog opens and offers binding.
        indulge(guest).put("isRealNameAuth", 1).put("indulge", 1).put("indulgeLevel", 2).put("heartbeatValue", 0);
        IndulgeChecker.getInstance().checkLogin(guest.toString(), recorder);
        play("list", "tap 绑定账号", "tap 绑定已有账号", "tap 注册并绑定", "type dalvadex_view_edittext dora01",
                "type dalvadex_view_pwd_edittext secret12", "tap dalvadex_ql_cb", "tap dalvadex_btn_register",
                "type dalvadex_edittext_name 张三", "type dalvadex_edittext_idcard " + ADULT, "tap 提交认证");
        // One success only, for the newly bound account, reached by binding and then passing the
        // ID-card dialog.
        assertEquals(1, events.size());
        assertEquals("dora01", new JSONObject(events.get(0).substring("success ".length())).getString("account"));
    }

    /** The recheck after an accepted ID card: failed or refused, the gate goes on; a datum without indulge data skips it. */
    @Test
    public void recheckFailedOrRefused_fallsBackToIndulgeCheck_withoutIndulgeDataSkips() throws Exception {
        // One-element array so the handler lambda reads whatever reply the loop set for this
        // round; null makes answer() send 404.
        String[] recheck = {null};
        // Port 0 lets the OS pick a free port, read back later through getAddress().
        HttpServer idcardOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every ID-card submit is accepted here; only the recheck reply changes per round.
        idcardOnly.createContext("/Native/AjaxRegSDKHandler.ashx", ex -> answer(ex, "{\"resultCode\":10000,\"resultInfo\":\"认证成功\"}"));
        idcardOnly.createContext("/Wbsrv/Check_Login_RealNameAuth.aspx", ex -> answer(ex, recheck[0]));
        idcardOnly.start();
        try {
            play();
            CacheManager.put("login", "http://127.0.0.1:" + idcardOnly.getAddress().getPort());
            String d = datum("1", "{\"isRealNameAuth\":0,\"realNameAuthLevel\":2,\"indulge\":0,\"indulgeLevel\":0}");
            // Three recheck outcomes: no reply (404), refused code 11006, and code 10000 with a
            // datum of its own.
            for (String r : new String[] {null, "{\"resultCode\":11006,\"resultInfo\":\"登录已失效\"}",
                    "{\"resultCode\":10000,\"datum\":{\"accountid\":\"1\"}}"}) {
                recheck[0] = r;
                IndulgeChecker.getInstance().checkLogin(d, recorder);
                // list shows the dialog that checkLogin opened before the card is typed into it.
                play("list", "type dalvadex_edittext_name 张三", "type dalvadex_edittext_idcard " + ADULT, "tap 提交认证");
                waitOutFastClick();
            }
            // The first two rounds fall back to the original datum, whose indulge data passes; the
            // third logs in with the recheck's datum, which has no indulge data and so skips the
            // gate.
            assertEquals(List.of("success " + d, "success " + d, "success {\"accountid\":\"1\"}"), events);
        } finally {
            // Restores the default login address so later tests reach the usual server even when
            // an assert fails.
            CacheManager.put("login", server.baseUrl());
            idcardOnly.stop(0);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Answers with that body, or 404 when it is null. */
    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // Length -1 tells HttpExchange no body follows, so writing the empty array adds nothing.
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** The guest signs in from the login form (a device of its own, so every test has a new guest). */
    private static String[] guestLogin(String device) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // The caller hands these to play(); the device id is already set by then.
        return new String[] {"tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "tap 游客登录"};
    }

    private static String datum(String logintype, String indulge) {
        // The indulge string is spliced in raw, so it must itself be valid JSON; accountid 1 and
        // token t are fixed.
        return "{\"accountid\":\"1\",\"token\":\"t\",\"logintype\":\"" + logintype + "\",\"userinfo\":{\"indulge\":" + indulge + "}}";
    }

    private static JSONObject indulge(JSONObject login) throws Exception {
        // Returns the nested object itself, so puts on it change the login datum.
        return login.getJSONObject("userinfo").getJSONObject("indulge");
    }

    /** The data of the last RESULT line of that listener event. */
    private static JSONObject result(String out, String event) throws Exception {
        // Without DOTALL the greedy .* stays on one line and takes up to its last brace; the loop
        // keeps the last match, the latest event.
        Matcher m = Pattern.compile("RESULT " + event + " (\\{.*\\})").matcher(out);
        String last = null;
        while (m.find()) last = m.group(1);
        assertTrue("no RESULT " + event, last != null);
        return new JSONObject(last);
    }

    /** The ID-card submit ignores a second tap within 1.5 s (wall clock): the player waits before retrying. */
    private static void waitOutFastClick() throws InterruptedException {
        // 1600 ms leaves 100 ms over the 1.5 s window.
        Thread.sleep(1600);
    }
}
