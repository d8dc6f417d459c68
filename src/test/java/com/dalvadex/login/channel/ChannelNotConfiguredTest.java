package com.dalvadex.login.channel;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dalvadex.example.GameTest;
import com.dh.framework.DHFramework;

import org.junit.Test;

/** Rule: QQ / WeChat run only with their app id in the meta-data; without one their buttons fail the login (own JVM: ids are read once). */
public class ChannelNotConfiguredTest extends GameTest {
    @Test
    public void qqAndWeChatWithoutAppIdFailTheLogin() throws Exception {
        Bundle data = DHFramework.getInstance().getConf(app()).DATA;
        data.remove("qq_appId");
        data.remove("wechat_appId");
        String out = play("tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "tap dalvadex_btn_qq", "tap dalvadex_btn_wechat");
        assertTrue(out, out.contains("RESULT login onLoginFail 未配置QQ"));
        assertTrue(out, out.contains("RESULT login onLoginFail 未安装微信"));
    }
}
