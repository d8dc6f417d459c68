// Stand-in for the maker's pay server: the cashier page the SDK's WebView opens, its return page (?back=1)
// and the Alipay result upload. Nothing is ever paid here: every order stays unpaid.
package com.dalvadex.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PayRoutes {

    static final String CASHIER = "/pay/cashier";
    static final String CALLBACK = "/pay/callback";
    static final String ALIPAY_CALLBACK = "/sdk/alipay_callback.aspx";

    /** The cashier's order fields, as PayParamEncoder names them. */
    private static final String[] ORDER_FIELDS = {"appid", "mainchannel", "secochannel", "accountid", "serverid", "roleid",
            "rolename", "productid", "productname", "price", "cporderid", "memo"};

    private final Store store;

    private PayRoutes(Store store) {
        this.store = store;
    }

    static void register(StubServer s) {
        PayRoutes r = new PayRoutes(s.store);
        s.route(CASHIER, null, req -> req.params.containsKey("back") ? r.back(req) : r.cashier(req));
        // The SDK intercepts the callback URL and never fetches it; answer empty if it does.
        s.route(CALLBACK, null, req -> Reply.status(204, ""));
        s.route(ALIPAY_CALLBACK, null, r::alipayCallback);
    }

    private Reply cashier(Request req) {
        String callback = req.origin + CALLBACK;
        int price = parseInt(req.param("price"));
        String problem = parseInt(req.param("appid")) <= 0 ? "appid 无效"
                : store.checkToken(req.param("accountid"), req.param("token")) == null ? "登录已失效，请重新登录后再支付"
                : price <= 0 ? "金额无效" : null;
        if (problem != null) {
            JsonObject data = new JsonObject();
            data.addProperty("status", "refused");
            data.addProperty("reason", problem);
            return Reply.html("收银台", "<p>" + Reply.esc(problem) + "</p>"
                    + Reply.link(callback + "?mod=payfail&jsonData=" + b64Url(data.toString()), "支付失败"));
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String f : ORDER_FIELDS) {
            fields.put(f, req.param(f));
        }
        Store.Order order = store.newOrder(fields);
        String jsonData = "&jsonData=" + b64Url(orderJson(order).toString());
        String productName = req.param("productname");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        StringBuilder body = new StringBuilder();
        body.append("<p>订单号：").append(order.id).append("</p><p>商品：").append(Reply.esc(productName))
                .append("</p><p>金额：").append(yuan(price)).append(" 元</p>");
        // This order string has no method, biz_content, sign_type or sign. Alipay's app payment
        // takes an order string whose business fields (out_trade_no, total_amount, subject) sit
        // inside biz_content and whose whole content is signed with the merchant's key.
        String alipay = "app_id=" + req.param("appid") + "&out_trade_no=" + order.id + "&total_amount=" + yuan(price)
                + "&subject=" + productName;
        body.append(Reply.link(callback + "?mod=alipay&val=" + b64Url(alipay) + jsonData, "支付宝支付"));
        if (req.has("weixinid")) {
            JsonObject wx = new JsonObject();
            wx.addProperty("appid", req.param("weixinid"));
            // The partnerid is the fixed "stub", and the sign below is an MD5 of only the app id,
            // the order id and the timestamp. WeChat Pay expects the merchant's own partner id and
            // a sign taken over the sorted request fields with the merchant's API key.
            wx.addProperty("partnerid", "stub");
            wx.addProperty("prepayid", order.id);
            wx.addProperty("package", "Sign=WXPay");
            wx.addProperty("noncestr", Store.randomHex(8));
            wx.addProperty("timestamp", timestamp);
            wx.addProperty("sign", Store.md5(req.param("weixinid") + order.id + timestamp));
            body.append(Reply.link(callback + "?mod=weixinpay&val=" + b64Url(wx.toString()) + jsonData, "微信支付"));
        }
        if (req.has("qpayid")) {
            JsonObject qq = new JsonObject();
            qq.addProperty("appid", req.param("qpayid"));
            qq.addProperty("tokenid", order.id);
            qq.addProperty("nonce", Store.randomHex(8));
            qq.addProperty("timestamp", timestamp);
            qq.addProperty("sig", Store.md5(req.param("qpayid") + order.id + timestamp));
            body.append(Reply.link(callback + "?mod=qpay&val=" + b64Url(qq.toString()) + jsonData, "QQ钱包"));
        }
        body.append(Reply.link(req.origin + CASHIER + "?back=1&orderid=" + order.id, "平台币支付"));
        body.append(Reply.link(callback + "?mod=callbackgame" + jsonData, "交给游戏"));
        body.append(Reply.link(callback + "?mod=payfail" + jsonData, "支付失败"));
        return Reply.html("收银台", body.toString());
    }

    /** The return page: the order named by orderid (or by the jsonData the SDK passes back) and its state. */
    private Reply back(Request req) {
        String id = req.param("orderid");
        if (id.isEmpty()) {
            try {
                id = JsonParser.parseString(req.param("jsonData")).getAsJsonObject().get("orderid").getAsString();
            } catch (RuntimeException e) {
                id = "";
            }
        }
        Store.Order order = store.order(id);
        if (order == null) {
            return Reply.html("支付结果", "<p>没有找到订单，请返回游戏查看。</p>");
        }
        String text = req.param("orderid").isEmpty() ? "订单 " + order.id + " 未支付，支付结果以游戏服务器为准。"
                : "平台币余额不足（余额 0），订单 " + order.id + "（" + yuan(parseInt(order.fields.get("price"))) + " 元）未支付。";
        return Reply.html("支付结果", "<p>" + Reply.esc(text) + "</p>"
                + Reply.link(req.origin + CALLBACK + "?mod=callbackgame&jsonData=" + b64Url(orderJson(order).toString()), "返回游戏"));
    }

    /** The Alipay sync result: it cannot be verified here, so the page leads to the pay-failure callback. */
    private Reply alipayCallback(Request req) {
        String result;
        try {
            result = new String(Base64.getMimeDecoder().decode(req.param("resultCode").replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            result = "";
        }
        Matcher m = Pattern.compile("out_trade_no=\"?([A-Za-z0-9]+)").matcher(result);
        Store.Order order = m.find() ? store.order(m.group(1)) : null;
        JsonObject data = order != null ? orderJson(order) : new JsonObject();
        data.addProperty("status", "unverified");
        String target = req.origin + CALLBACK + "?mod=payfail&jsonData=" + b64Url(data.toString());
        return Reply.html("支付结果", "<p>支付结果无法确认，订单未支付。</p>" + Reply.link(target, "返回"));
    }

    private static JsonObject orderJson(Store.Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("orderid", o.id);
        j.addProperty("cporderid", o.fields.get("cporderid"));
        j.addProperty("productid", o.fields.get("productid"));
        j.addProperty("price", parseInt(o.fields.get("price")));
        j.addProperty("status", "unpaid");
        return j;
    }

    private static String b64Url(String s) {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static String yuan(int fen) {
        return String.format(Locale.ROOT, "%.2f", fen / 100.0);
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
