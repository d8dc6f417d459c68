// Stand-in for the maker's config server: the config refresh (static_config), the notice, the protocol pages
// and the account-centre pages the SDK opens in a browser or WebView.
package com.dalvadex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class ConfigRoutes {

    /** Paths of the plain pages this server shows, with their titles. */
    private static final String[][] PAGES = {
            {"/protocol/user", "用户协议"},
            {"/protocol/privacy", "隐私政策"},
            {"/protocol/indulge", "防沉迷说明"},
            {"/passport", "账号中心"},
            {"/wap/index.aspx", "账号中心（修改密码）"},
            {"/security", "安全中心"},
            {"/link", "跳转"},
    };

    private ConfigRoutes() {
    }

    static void register(StubServer s) {
        s.route("/config", null, ConfigRoutes::config);
        s.route("/notice", null, req -> Reply.text("text/plain; charset=utf-8", notice()));
        for (String[] page : PAGES) {
            s.route(page[0], null, req -> page(req, page[1]));
        }
    }

    /**
     * The config refresh: the same flat layout as the shipped dalvadex_config.json, every URL on this server
     * as the client reached it. The SDK keeps it for its next start.
     */
    private static Reply config(Request req) {
        String base = req.origin;
        JsonObject c = new JsonObject();
        c.addProperty("openLogin", "1");
        c.addProperty("openReg", "1");
        c.addProperty("firstlogin", "account");
        JsonArray oauth = new JsonArray();
        for (String ch : new String[]{"flashlogin", "taptap", "qq", "wechat"}) {
            oauth.add(ch);
        }
        c.add("oauthValueAndRoid", oauth);
        JsonObject common = new JsonObject();
        common.addProperty("phone_regrex", "^1[3-9]\\d{9}$");
        c.add("common", common);
        JsonObject security = new JsonObject();
        security.addProperty("name", "安全中心");
        c.add("securityAndRoid", security);
        c.addProperty("appName", "Dalvadex Demo");
        c.addProperty("webview_pay_callback", base + PayRoutes.CALLBACK);
        c.addProperty("login", base);
        c.addProperty("notice", "");
        c.addProperty("static_config", base + "/config");
        c.addProperty("guesturl", base + AccountRoutes.QUICK);
        c.addProperty("passport", base + "/passport");
        c.addProperty("passportHost", base);
        c.addProperty("security", base + "/security");
        c.addProperty("universal_link", base + "/link");
        c.addProperty("useragreement_link", base + "/protocol/user");
        c.addProperty("privacyagreement_link", base + "/protocol/privacy");
        c.addProperty("indugleagreement_link", base + "/protocol/indulge");
        c.addProperty("sdkpayHost", base);
        c.addProperty("apipayaction_link", base + PayRoutes.CASHIER);
        c.addProperty("oaidCert", base + PlatformRoutes.OAID_CERT);
        c.addProperty("logincheck", base + PlatformRoutes.LOGIN_CHECK);
        c.addProperty("requestorder", base + PlatformRoutes.REQUEST_ORDER);
        c.addProperty("order", base + PlatformRoutes.ORDER);
        c.addProperty("cporder", base + PlatformRoutes.CP_ORDER);
        c.addProperty("overseapay", base + PlatformRoutes.OVERSEA_PAY);
        c.addProperty("heartbeat", base + PlatformRoutes.HEARTBEAT);
        return Reply.ok("ok", c);
    }

    /** The notice text (the SDK shows a non-empty config "notice" before login). */
    private static String notice() {
        return "健康游戏忠告：抵制不良游戏，拒绝盗版游戏。注意自我保护，谨防受骗上当。适度游戏益脑，沉迷游戏伤身。"
                + "合理安排时间，享受健康生活。未成年人每日游戏时长不超过" + RealName.MINOR_DAILY_MINUTES + "分钟。";
    }

    private static Reply page(Request req, String title) {
        StringBuilder body = new StringBuilder();
        body.append("<p>这是测试服务器上的").append(Reply.esc(title)).append("页面。</p>");
        if (req.path.startsWith("/protocol/")) {
            body.append("<p>本游戏仅在本机测试环境运行，不收集任何个人信息；实名信息只保存在测试服务器内存中，服务器停止即清除。</p>");
        }
        if (!req.params.isEmpty()) {
            body.append("<p>参数：").append(Reply.esc(req.params.toString())).append("</p>");
        }
        return Reply.html(title, body.toString());
    }
}
