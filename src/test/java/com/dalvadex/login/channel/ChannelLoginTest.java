package com.dalvadex.login.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvadex.example.GameTest;
import com.dalvadex.login.channel.shanyan.ShanyanApi;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.sdk.DALVADEXPlatform;
import com.dh.framework.manager.CacheManager;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.taptap.sdk.TapLoginHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The TapTap / QQ / WeChat buttons of the login form log in through the stand-in server. */
public class ChannelLoginTest extends GameTest {

    /** From the game's login button to the form's channel button, then the real-name form every new account meets. */
    private String loginWith(String button) throws Exception {
        return play("tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "tap " + button,
                "type dalvadex_edittext_name 张三", "type dalvadex_edittext_idcard 11010519491231002X", "tap 提交认证");
    }

    private static void assertLoggedIn(String out, String logintype) {
        assertTrue(out, out.matches("(?s).*RESULT login onLoginSuccess \\{[^\\n]*\"logintype\":\"" + logintype + "\".*"));
    }

    @Test
    public void tapTapLoginPassesAntiAddictionAndKitStopLogsOut() throws Exception {
        String out = loginWith("dalvadex_btn_taptap");
        assertLoggedIn(out, "3029");
        // the TapTap profile reached the server (it names the account after it)
        assertTrue(out, out.contains("\"nickname\":\"TapTap玩家" + TapLoginHelper.getCurrentProfile().getUnionid().substring(0, 6)));

        // the kit stops the player (1001): TapApi signs TapTap out and logs the game out
        AntiAddictionUIKit.startup(DALVADEXPlatform.getInstance().getActivity(), false, "not-a-tap-player");
        out = play("list");
        assertTrue(out, out.contains("RESULT login onLogoutSuccess"));
        assertNull(TapLoginHelper.getCurrentProfile());
    }

    @Test
    public void qqLoginFromFormLogsIn() throws Exception {
        assertLoggedIn(loginWith("dalvadex_btn_qq"), "3004");
    }

    @Test
    public void weChatLoginFromFormLogsIn() throws Exception {
        assertLoggedIn(loginWith("dalvadex_btn_wechat"), "3005");
    }

    /** One-tap: the number is known in the pre-fetch's own success callback; a failed login request fails the login. */
    @Test
    public void oneTap_numberKnownOnPrefetch_failedRequestFailsLogin() throws Exception {
        play("tap login");
        ShanyanApi shanyan = ShanyanApi.getInstance();
        ReflectionHelpers.setField(shanyan, "phoneInfo", null);
        List<String> seen = new ArrayList<>();
        shanyan.init(game(), new MessageListener() {
            @Override public void onSuccess(int code, String msg) { seen.add(shanyan.getNumber()); }
            @Override public void onFail(String msg) { seen.add("fail " + msg); }
        });
        play("list");
        assertFalse(shanyan.getNumber().isEmpty());
        assertEquals(List.of(shanyan.getNumber()), seen);

        CacheManager.put("login", "http://127.0.0.1:1");
        play("tap dalvadex_ql_cb", "tap 一键登录");
        CacheManager.put("login", server.baseUrl());
        assertTrue(lastScreen(), lastScreen().contains("RESULT login onLoginFail 网络异常"));
    }
}
