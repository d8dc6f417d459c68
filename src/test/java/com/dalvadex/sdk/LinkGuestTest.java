/*
 * Checks binding the saved guest account, from the game's link button through the phone,
 * existing-account and third-party bind pages to the listener result the game receives. Each bind
 * test first signs in as a fresh guest by giving the device its own ANDROID_ID. It then reads the
 * last RESULT line for the event as JSON. One test calls BindChannelCallback directly to check how
 * it routes server answers. Another test points the login address at a closed port to check the
 * network failure path.
 */
package com.dalvadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.dalvadex.example.GameTest;
import com.dalvadex.login.common.listener.LinkListener;
import com.dh.framework.manager.CacheManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** link(activity, listener) binds the saved guest account. */
public class LinkGuestTest extends GameTest {

    @Test
    public void link_bindsSavedGuestByPhoneCode() throws Exception {
        play("tap link");
        // Before any login there is no guest account, so link refuses with a toast.
        assertTrue(lastScreen().contains("toast: \"无法绑定\""));
        String out = play(guestLogin("dev-phone"));
        JSONObject guest = result(out, "login onLoginSuccess");
        // Closing the bind page reports onCancel to the game.
        play("tap link", "tap 关闭");
        assertTrue(lastScreen().contains("RESULT link onCancel"));
        play("tap link", "type dalvadex_et_phone 13912345678", "tap 绑定手机号");
        // The SMS code is fetched from the server the test talks to and typed into the code field,
        // which completes the bind.
        out = play("type dalvadex_view_et_chaptcha_input " + lastSmsCode());
        JSONObject bound = result(out, "link onSuccess");
        // A phone bind reports logintype 2 and an account id that differs from the guest's.
        assertEquals("2", bound.getString("logintype"));
        assertNotEquals(guest.getString("accountid"), bound.getString("accountid"));
        assertTrue(lastScreen().contains("== ExampleGameActivity"));
        play("tap link");
        // Once bound, the account is no longer a guest, so link refuses again without opening the
        // phone page.
        assertTrue(lastScreen().contains("toast: \"当前账号不是游客账号无法绑定\""));
        assertFalse(lastScreen().contains("PhoneLoginActivity"));
    }

    @Test
    public void link_bindsGuestToExistingAccount_wrongPasswordFails() throws Exception {
        // The account is registered on the server first with the MD5 hex of its password, the form
        // in which the bind page's login is checked here.
        post("/Native/AjaxRegSDKHandler.ashx", "action=accountreg&appid=1001&username=bob01&userpwd=" + md5("secret12"));
        play(guestLogin("dev-account"));
        play("tap link", "tap 绑定已有账号", "type dalvadex_view_edittext bob01", "type dalvadex_view_pwd_edittext wrong12",
                "tap dalvadex_btn_login");
        assertTrue(lastScreen().contains("RESULT link onFail 账号或密码错误"));
        // A wrong password keeps the player on the bind page so the password can be retyped.
        assertTrue(lastScreen().contains("== PhoneLoginActivity"));
        Thread.sleep(1600); // the bind button ignores a second tap within 1.5 s (wall clock): the player retypes slowly
        String out = play("type dalvadex_view_pwd_edittext secret12", "tap dalvadex_btn_login");
        assertEquals("bob01", result(out, "link onSuccess").getString("account"));
    }

    @Test
    public void link_bindsGuestToTapTap() throws Exception {
        // Each third-party button is expected to report its channel code as logintype.
        bindThirdParty("绑定TapTap", "3029");
    }

    @Test
    public void link_bindsGuestToQQ() throws Exception {
        bindThirdParty("绑定QQ", "3004");
    }

    @Test
    public void link_bindsGuestToWeChat() throws Exception {
        bindThirdParty("绑定微信", "3005");
    }

    @Test
    public void bindChannelCallback_passesOnlySuccessAndEmptyAnswer_toastsBadToken() throws Exception {
        play();
        Activity game = DALVADEXPlatform.getInstance().getActivity();
        final List<String> events = new ArrayList<>();
        BindChannelCallback cb = new BindChannelCallback(DALVADEXPlatform.getInstance(), game, new LinkListener() {
            public void onCancel() { events.add("cancel"); }
            public void onSuccess(String datum) { events.add("success " + datum); }
            public void onFail(String msg) { events.add("fail " + msg); }
        }, game);
        cb.onSuccess("{\"resultCode\":10000,\"datum\":[]}");
        cb.onSuccess("{\"resultCode\":20001,\"resultInfo\":\"登录已失效\"}");
        // The bad-token toast is posted to the main looper, so the looper is idled before the
        // toast text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登录已失效", ShadowToast.getTextOfLatestToast());
        // Code 11006 and the empty answer follow code 20001: only 10000 reaches onSuccess with its
        // datum, and an empty answer reaches onFail. Neither 20001 nor 11006 adds an event.
        cb.onSuccess("{\"resultCode\":11006,\"resultInfo\":\"其他\"}");
        cb.onSuccess("");
        assertEquals(List.of("success []", "fail 接口异常"), events);
    }

    @Test
    public void link_channelQueryFailingOnTheNetworkReachesTheGame() throws Exception {
        play(guestLogin("dev-offline"));
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the channel query's connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            CacheManager.put("login", "http://127.0.0.1:" + closed.getLocalPort());
        }
        play("tap link");
        assertTrue(lastScreen(), lastScreen().contains("RESULT link onFail 网络异常"));
    }

    // ---------------------------------------------------------------- helpers

    private void bindThirdParty(String button, String channel) throws Exception {
        play(guestLogin("dev-" + channel));
        String out = play("tap link", "tap " + button);
        JSONObject bound = result(out, "link onSuccess");
        assertEquals(channel, bound.getString("logintype"));
        assertTrue(lastScreen().contains("== ExampleGameActivity"));
    }

    /** The guest signs in from the login form and skips the guest dialog (a device of its own: a new guest per test). */
    private static String[] guestLogin(String device) {
        // A new ANDROID_ID per test makes the server create a new guest, so no test inherits
        // another's bound account.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        return new String[] {"tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "tap 游客登录", "tap 关闭"};
    }

    private static JSONObject result(String out, String event) throws Exception {
        // The greedy match runs to the last '}' on the line, and the loop keeps the last match, so
        // the most recent result for the event wins.
        Matcher m = Pattern.compile("RESULT " + event + " (\\{.*\\})").matcher(out);
        String last = null;
        while (m.find()) last = m.group(1);
        assertTrue("no RESULT " + event, last != null);
        return new JSONObject(last);
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as unsigned, and %032x pads to 32 hex digits, so leading zero
        // bytes are kept.
        return String.format("%032x", new BigInteger(1, d));
    }
}
