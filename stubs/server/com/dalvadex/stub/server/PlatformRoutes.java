// Stand-in for the maker's platform server (the layer under LoginPayManager): channel login check, activation code,
// ID-card check, orders (request / create / verify / CP order), pay types and their web pay page, heartbeat, OAID certificate.
// Platform replies are flat JSON with "result" (1 = ok); nothing is ever paid.
package com.dalvadex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class PlatformRoutes {

    static final String LOGIN_CHECK = "/platform/logincheck";
    static final String REQUEST_ORDER = "/platform/requestorder";
    static final String ORDER = "/platform/order";
    static final String CP_ORDER = "/platform/cporder";
    static final String OVERSEA_PAY = "/platform/overseapay";
    static final String WEB_PAY = "/platform/webpay";
    static final String HEARTBEAT = "/platform/heartbeat";
    static final String OAID_CERT = "/oaid/cert";

    /** The app key this server holds for every game: the value the SDK's CP-order signature uses. */
    static final String APP_KEY = "YOUR_APP_KEY";

    private final Store store;

    private PlatformRoutes(Store store) {
        this.store = store;
    }

    static void register(StubServer s) {
        PlatformRoutes r = new PlatformRoutes(s.store);
        s.route(LOGIN_CHECK, "logincheck", r::loginCheck);
        s.route(LOGIN_CHECK, "activatecode", r::activateCode);
        s.route(LOGIN_CHECK, "checkIDCard", r::checkIdCard);
        s.route(REQUEST_ORDER, null, r::requestOrder);
        s.route(ORDER, null, req -> req.has("dh_order") ? r.verifyOrder(req) : r.requestOrder(req));
        s.route(CP_ORDER, null, r::cpOrder);
        s.route(OVERSEA_PAY, "getpaytype", r::payTypes);
        s.route(WEB_PAY, null, r::webPay);
        s.route(WEB_PAY + "/result", null, req -> Reply.html("支付结果", "<p>订单 " + Reply.esc(req.param("orderid")) + " 未支付。</p>"));
        s.route(HEARTBEAT, "heartbeat", r::heartbeat);
        s.route(OAID_CERT, null, PlatformRoutes::oaidCert);
    }

    private static JsonObject result(int result, String info) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("resultInfo", info);
        o.addProperty("msg", info);
        return o;
    }

    // ---- login check ----

    /**
     * Checks the channel login JSON (loginParams: the SDK login datum, i.e. accountid or uid, and token) and answers
     * the platform login: result 1, 11035 pending deletion, 11036 destroyed, 20 activation code needed.
     */
    private Reply loginCheck(Request req) {
        JsonObject params;
        try {
            params = JsonParser.parseString(req.param("loginParams")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.json(result(0, "登录参数无效"));
        }
        String token = AccountRoutes.str(params, "token");
        String uid = AccountRoutes.str(params, "accountid");
        if (uid.isEmpty()) {
            uid = AccountRoutes.str(params, "uid");
        }
        // A deleted account never gets a token: it is answered by its id.
        Store.Account a = store.byId(uid) != null && store.byId(uid).destroyed ? store.byId(uid) : store.checkToken(uid, token);
        if (a == null) {
            return Reply.json(result(0, "登录已失效，请重新登录"));
        }
        if (a.destroyed) {
            return Reply.json(result(Codes.DESTROYED, "该账号已注销"));
        }
        JsonObject o = a.pendingDeletion ? result(Codes.PENDING_DELETION, "该账号正在注销中")
                : a.activationCode != null ? result(Codes.PLATFORM_NOT_ACTIVATED, "账号未激活，请输入激活码")
                : result(1, "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        o.addProperty("uid", a.id);
        o.addProperty("uname", a.guest ? a.device : a.shown());
        o.addProperty("logintype", a.guest ? "LoginType_Quick_Visitor" : "LoginType_Account");
        o.addProperty("token", token);
        o.addProperty("timestamp", timestamp);
        o.addProperty("sign", Store.md5(a.id + token + timestamp + req.param("appid")));
        o.addProperty("memo", AccountRoutes.str(params, "memo"));
        o.addProperty("region", "1");
        JsonObject userinfo = new JsonObject();
        userinfo.add("indulge", RealName.indulge(a));
        o.addProperty("userinfo", userinfo.toString());
        return Reply.json(o);
    }

    private Reply activateCode(Request req) {
        Store.Account a = store.checkToken(req.param("uid"), req.param("token"));
        if (a == null) {
            return Reply.json(result(0, "登录已失效，请重新登录"));
        }
        String code = a.activationCode;
        if (code != null && !code.equalsIgnoreCase(req.param("code").trim())) {
            return Reply.json(result(0, "激活码错误"));
        }
        a.activationCode = null;
        return Reply.json(result(1, code != null ? "激活成功" : "账号已激活"));
    }

    /** cpdata: the caller's JSON plus uid and token; a name and ID card in it are checked and recorded. Passed (1) once the account is real-name verified. */
    private Reply checkIdCard(Request req) {
        JsonObject cp;
        try {
            cp = JsonParser.parseString(req.param("cpdata")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.json(result(0, "cpdata 无效"));
        }
        Store.Account a = store.checkToken(AccountRoutes.str(cp, "uid"), AccountRoutes.str(cp, "token"));
        if (a == null) {
            return Reply.json(result(0, "登录已失效，请重新登录"));
        }
        String card = firstOf(cp, "idcard", "idCard", "acCard").toUpperCase(Locale.ROOT);
        String name = firstOf(cp, "name", "realname", "acName");
        if (!card.isEmpty()) {
            if (!RealName.validIdCard(card) || name.trim().length() < 2) {
                return Reply.json(result(0, "身份证号码格式不正确"));
            }
            if (a.idCard == null) {
                a.realName = name.trim();
                a.idCard = card;
            }
        }
        JsonObject o = a.idCard != null ? result(1, "已实名认证") : result(0, "未实名认证");
        o.addProperty("isRealNameAuth", a.idCard != null ? 1 : 0);
        o.addProperty("isAdult", a.idCard != null && !RealName.isMinor(a) ? 1 : 0);
        o.addProperty("age", RealName.age(a));
        return Reply.json(o);
    }

    // ---- orders ----

    private static JsonObject orderResult(Store.Order o) {
        JsonObject r = result(1, "");
        r.addProperty("dh_order", o.id);
        return r;
    }

    /** A new order for the signed-in user (the same one again for a repeated sdk_client_order). */
    private Reply requestOrder(Request req) {
        if (store.checkToken(req.param("userid"), req.param("token")) == null) {
            return Reply.json(result(-1, "登录已失效，请重新登录"));
        }
        if (PayRoutes.parseInt(req.param("price")) <= 0) {
            return Reply.json(result(-1, "金额无效"));
        }
        synchronized (store) {
            Store.Order o = store.orderWith("sdk_client_order", req.param("sdk_client_order"));
            return Reply.json(orderResult(o != null ? o : store.newOrder(orderFields(req))));
        }
    }

    /** Verifying an order: it must exist and be the user's; it is never paid here. */
    private Reply verifyOrder(Request req) {
        Store.Order o = store.order(req.param("dh_order"));
        if (o == null || !o.fields.get("userid").equals(req.param("userid"))) {
            return Reply.json(result(-1, "订单不存在"));
        }
        JsonObject r = result(-1, "订单 " + o.id + " 未支付");
        r.addProperty("dh_order", o.id);
        return Reply.json(r);
    }

    private Reply cpOrder(Request req) {
        String expected = Store.md5(req.param("gameid") + ".areaId." + req.param("userid") + "." + req.param("roleid") + "."
                + req.param("proid") + ".proNum." + req.param("price") + "." + req.param("channel") + "." + APP_KEY);
        if (!expected.equalsIgnoreCase(req.param("sign"))) {
            return Reply.json(result(-1, "签名错误"));
        }
        if (PayRoutes.parseInt(req.param("price")) <= 0) {
            return Reply.json(result(-1, "金额无效"));
        }
        synchronized (store) {
            Store.Order o = store.orderWith("cp_order_id", req.param("cp_order_id"));
            return Reply.json(orderResult(o != null ? o : store.newOrder(orderFields(req))));
        }
    }

    private static Map<String, String> orderFields(Request req) {
        Map<String, String> f = new TreeMap<>(req.params);
        f.remove("token");
        f.remove("sign");
        return f;
    }

    // ---- pay types and the web pay page ----

    /**
     * The web pay types for a known game and user, chosen by gameInfo: "paytypes=none" none (the SDK falls back to the
     * channel's own pay), "paytypes=many" two (the SDK shows its chooser), otherwise one (opened at once).
     */
    private Reply payTypes(Request req) {
        JsonArray list = new JsonArray();
        String info = req.param("gameInfo");
        int count = req.param("gameId").isEmpty() || req.param("userId").isEmpty() || info.contains("paytypes=none") ? 0
                : info.contains("paytypes=many") ? 2 : 1;
        String[] names = {"银行卡支付", "平台币支付"};
        for (int i = 0; i < count; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("typeId", i + 1);
            item.addProperty("payName", names[i]);
            item.addProperty("linkUrl", req.origin + WEB_PAY + "?typeId=" + (i + 1) + "&gameId="
                    + URLEncoder.encode(req.param("gameId"), StandardCharsets.UTF_8));
            item.addProperty("rebateIcon", "");
            item.addProperty("sort", i + 1);
            list.add(item);
        }
        JsonObject o = result(1, "");
        o.add("payList", list);
        return Reply.json(o);
    }

    /** The web pay page of a pay type: records the order; its only way on is the failure link (mod=payfail). */
    private Reply webPay(Request req) {
        if (store.checkToken(req.param("userId"), req.param("token")) == null) {
            return Reply.html("支付", "<p>登录已失效，请重新登录后再支付。</p>"
                    + Reply.link(req.origin + WEB_PAY + "/result?mod=payfail", "返回"));
        }
        Store.Order o = store.newOrder(orderFields(req));
        int price = PayRoutes.parseInt(req.param("price"));
        String text = "2".equals(req.param("typeId")) ? "平台币余额不足（余额 0），无法支付。" : "银行卡支付暂不可用。";
        return Reply.html("支付", "<p>订单号：" + o.id + "</p><p>商品：" + Reply.esc(req.param("proName")) + "，金额："
                + String.format(Locale.ROOT, "%.2f", price / 100.0) + " 元</p><p>" + text + "</p>"
                + Reply.link(req.origin + WEB_PAY + "/result?mod=payfail&orderid=" + o.id, "支付失败"));
    }

    // ---- heartbeat, OAID ----

    /** Counts play time; a minor whose daily time is used up gets 20002 (the SDK passes it to the game). */
    private Reply heartbeat(Request req) {
        JsonObject o = new JsonObject();
        Store.Account a = store.checkToken(req.param("accountid"), req.param("token"));
        if (a == null) {
            o.addProperty("resultCode", Codes.TOKEN_INVALID);
            o.addProperty("errorCode", 1);
            o.addProperty("resultInfo", "登录已失效，请重新登录");
            return Reply.json(o);
        }
        long t = parseLong(req.param("t"));
        RealName.beat(a, t > 0 ? t : System.currentTimeMillis());
        boolean over = RealName.isMinor(a) && RealName.remainMinutes(a) == 0;
        o.addProperty("resultCode", over ? Codes.PLAYTIME_OVER : Codes.OK);
        o.addProperty("errorCode", over ? 1 : 0);
        o.addProperty("resultInfo", over ? RealName.sdkInfo(a) : "ok");
        if (RealName.isMinor(a)) {
            o.addProperty("remainTime", RealName.remainMinutes(a));
        }
        return Reply.json(o);
    }

    /** A PEM-framed stand-in certificate naming the package and app id (not a real MSA certificate). */
    private static Reply oaidCert(Request req) {
        if (!req.has("packageName")) {
            return Reply.status(400, "packageName missing");
        }
        String text = "stand-in OAID certificate; package=" + req.param("packageName") + "; appId=" + req.param("appId")
                + "; issuer=stub server";
        String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(text.getBytes(StandardCharsets.UTF_8));
        return Reply.text("application/x-pem-file", "-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n");
    }

    // ---- helpers ----

    private static String firstOf(JsonObject o, String... keys) {
        for (String k : keys) {
            if (!AccountRoutes.str(o, k).isEmpty()) {
                return AccountRoutes.str(o, k);
            }
        }
        return "";
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
