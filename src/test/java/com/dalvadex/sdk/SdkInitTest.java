package com.dalvadex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvadex.example.GameTest;
import com.dalvadex.login.channel.qq.QQApi;
import com.dalvadex.login.channel.taptap.TapApi;
import com.dalvadex.login.channel.wechat.WechatApi;

import org.json.JSONArray;
import org.junit.Test;

/**
 * init(activity), run by the example game at its start. A class of its own: the one-tap pre-fetch and the
 * channel inits last for the process, so the other tests run without them.
 */
public class SdkInitTest extends GameTest {
    @Test
    public void initStartsTheLoginChannelsTheConfigEnables() throws Exception {
        config.put("oauthValueAndRoid", new JSONArray("[\"qq\"]"));
        play("tap login");
        assertTrue(lastScreen(), lastScreen().contains("手机号登录"));
        assertFalse(lastScreen().contains("本机号码一键登录"));
        assertFalse("TapTap is not in the list", TapApi.getInstance().isInited());
        // QQ and WeChat start by their app ids (manifest meta-data), whatever the list says.
        assertTrue(QQApi.getInstance().isInited() && WechatApi.getInstance().isInited());

        // The game starts again with the shipped config: one-tap login and TapTap are on.
        closeGame();
        phone = null;
        loadConfig();
        play("tap login");
        assertTrue(lastScreen(), lastScreen().contains("本机号码一键登录") && lastScreen().contains("****"));
        assertTrue(TapApi.getInstance().isInited());
    }
}
