/*
 * Drives DHPlatform and its LoginPayManager from inside the running example game: login checks,
 * pay-type routing to the web pay dialog or the channel's own pay, orders and the trans table, and
 * the ID-card check. Every callback appends one line to the shared results list, and await plays
 * "list" until the list reaches a given size, so tests compare lines in the order the answers
 * arrived. gameLogin signs in through the SDK screens to get a login datum, which hostLogin passes
 * to DHPlatform.login; account instead registers and signs in directly on the server. payInfo
 * builds a fixed pay request, and with overrides it field by field.
 */
package com.dh.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.webkit.WebView;

import com.dalvadex.example.GameTest;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHSecurityUtils;
import com.dh.platform.callback.LoginCallback;
import com.dh.platform.callback.OrderCallback;
import com.dh.platform.callback.TransDataCallback;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.session.LoginPayManager;
import com.dh.platform.utils.TransDbHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The maker's platform host (DHPlatform) driven from the running example game, as its onCreate starts it. */
public class PlatformJobsTest extends GameTest {
    /**
     * Shared by every callback; tests clear it after the login steps, so the indexes checked later
     * count only the answers under test.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Set by the payOrder callback and then handed to verifyOrder.
     */
    private DHTransData order;

    /**
     * Success is written as "ok accountid token", the same text ok builds from a login datum;
     * failure as "fail code msg".
     */
    private final LoginCallback loginCallback = new LoginCallback() {
        public void onResult(DHPlatformLoginResult r) { results.add("ok " + r.accountid + " " + r.token); }
        public void onFailed(int code, String msg) { results.add("fail " + code + " " + msg); }
    };
    private final OrderCallback orderCallback = new OrderCallback() {
        public void onResult(DHPlatformOrderResult r) { results.add("ok " + r.getDh_order()); }
        public void onFailed(int code, String msg) { results.add("fail " + code + " " + msg); }
    };
    /**
     * Records the request, code and data as one line.
     */
    private final IDHSDKCallback payCallback = (request, code, data) -> results.add(request + " " + code + " " + data);
    /** The channel's own pay (the union the host hands over): pays at once. */
    private final IDHPlatformUnion union = new IDHPlatformUnion() {
        public void init(Activity activity, IDHSDKCallback callback) { }
        // Answers at once with request 2 and code 0, so a fallback to this pay shows up in results
        // as "union paid" plus the product id.
        public void pay(Activity activity, DHPlatformPayInfo info, IDHSDKCallback cb) { cb.onDALVADEXResult(2, 0, "union paid " + info.getProId()); }
        public void setDALVADEXCallback(IDHSDKCallback callback) { }
    };

    @Test
    public void frameworkInitLooksUpTheOaid() throws Exception {
        play("list");
        // The OAID must have the 8-4-4-4-12 hex-digit layout of a UUID.
        assertTrue(CacheManager.getString("dev_oaid"), CacheManager.getString("dev_oaid").matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
    }

    @Test
    public void onePayTypeOpensItsLinkInTheWebPayDialog_failureAndCloseReachTheCallback() throws Exception {
        // Signs in through the SDK and then the host, so the pay request carries a valid accountid
        // and token.
        JsonObject login = hostLogin(gameLogin());
        String uid = login.get("accountid").getAsString();
        results.clear();
        // with replaces uname and proName; the & in proName appears unescaped in the dialog text
        // checked below.
        DHPlatform.getInstance().pay(game(), union, with(payInfo(uid, ""), "{uname:'Hero Two', proName:'gems & gold'}"), payCallback);
        play("list");
        // With a single pay type the host opens the web pay page at once, with typeId 1 and the
        // game, token, area and user in the query.
        assertTrue(lastScreen(), lastScreen().contains("/platform/webpay?typeId=1&gameId=1001&token=" + login.get("token").getAsString() + "&areaId=1&userId=" + uid));
        assertTrue(lastScreen(), lastScreen().contains("商品：gems & gold，"));
        play("link 1"); // the page's only link: 支付失败 (mod=payfail)
        // Second pay, closed with dh_web_close without paying, which should give a cancel result.
        DHPlatform.getInstance().pay(game(), union, payInfo(uid, ""), payCallback);
        play("list", "tap dh_web_close");
        // Both outcomes arrive as request 2, code 1, "pay error" and the page's JSON: fail first,
        // then cancel.
        assertTrue(results.toString(), results.toString().matches("\\[2 1 pay error \\{.*\"result\":\"fail\"}, 2 1 pay error \\{\"result\":\"cancel\"}]"));
        assertFalse(lastScreen(), lastScreen().contains("web #dh_web"));
    }

    @Test
    public void severalPayTypesOpenTheChooser_theChosenOnePays_cancelReachesTheCallback() throws Exception {
        String uid = hostLogin(gameLogin()).get("accountid").getAsString();
        results.clear();
        // paytypes=many in gameInfo gets several pay types offered, so the host shows a chooser
        // instead of the page.
        DHPlatform.getInstance().pay(game(), union, payInfo(uid, "paytypes=many"), payCallback);
        play("list");
        assertTrue(lastScreen(), lastScreen().contains("银行卡支付") && lastScreen().contains("平台币支付"));
        play("tap 平台币支付");
        assertTrue(lastScreen(), lastScreen().contains("/platform/webpay?typeId=2"));
        // The stand-in page never bills: the test plays the pay page's redirect after a payment.
        WebView web = game().getFragmentManager().findFragmentByTag("hpay").getView()
                .findViewById(app().getResources().getIdentifier("dh_web", "id", app().getPackageName()));
        // Passes the result URL to the WebViewClient as a navigation; mod=callbackgame with
        // orderid W1 is reported as success with that order id.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/platform/webpay/result?mod=callbackgame&orderid=W1");
        play("list");
        DHPlatform.getInstance().pay(game(), union, payInfo(uid, "paytypes=many"), payCallback);
        // The chooser's cancel button gives code 1 and "pay cancel".
        play("list", "tap dh_pay_cancel_btn");
        assertEquals("[2 0 {\"orderid\":\"W1\",\"result\":\"success\"}, 2 1 pay cancel]", results.toString());
    }

    @Test
    public void noPayTypeOrNoAnswerFallsBackToTheUnionsOwnPay() throws Exception {
        String uid = hostLogin(gameLogin()).get("accountid").getAsString();
        results.clear();
        // With paytypes=none no pay type is offered and the union's own pay runs.
        DHPlatform.getInstance().pay(game(), union, payInfo(uid, "paytypes=none"), payCallback);
        String url = CacheManager.getString("overseapay");
        // Points overseapay at a refused port, so the second pay gets no answer and must also fall
        // back; the old URL is restored in finally for later steps.
        CacheManager.put("overseapay", "http://127.0.0.1:1/refused");
        try {
            DHPlatform.getInstance().pay(game(), union, payInfo(uid, ""), payCallback);
            await(2);
        } finally {
            CacheManager.put("overseapay", url);
        }
        assertEquals("[2 0 union paid gems60, 2 0 union paid gems60]", results.toString());
    }

    @Test
    public void payInfoWithoutAreaRoleOrCurrencyFailsOnceAndPaysNothing() throws Exception {
        play("list");
        // The areaId 0 call has a null callback and records nothing, so the single failure line
        // comes from the second call, which has an empty roleId and currency.
        DHPlatform.getInstance().pay(game(), union, with(payInfo("1", "paytypes=none"), "{areaId:0}"), null);
        DHPlatform.getInstance().pay(game(), union, with(payInfo("1", "paytypes=none"), "{roleId:'', currency:''}"), payCallback);
        play("list");
        assertEquals("[2 1 fail to get pay info]", results.toString());
    }

    @Test
    public void channelLoginCheckLogsInTheGamesAccount() throws Exception {
        JsonObject login = gameLogin();
        hostLogin(login);
        assertEquals("[" + ok(login) + "]", results.toString());
        // A successful check also marks the LoginPayManager as logged in.
        assertTrue(DHPlatform.getInstance().getSDKCfg().isLogin());
    }

    @Test
    public void loginCheck11035_cancelRefuses_continueCancelsTheDeletion() throws Exception {
        JsonObject acc = account("logoffPlayer");
        play("list");
        // For this account the host's login check raises a pending-deletion dialog.
        DHPlatform.getInstance().login(game(), acc, loginCallback);
        play("list");
        assertTrue(lastScreen(), lastScreen().contains("该账号正在注销中"));
        // Cancelling fails the login with -1 and "force close".
        play("tap 取消");
        DHPlatform.getInstance().login(game(), acc, loginCallback);
        // 继续 cancels the deletion, and await(2) waits for the success that follows.
        play("list", "tap 继续");
        await(2);
        hostLogin(acc); // deletion cancelled: plain result 1, no question
        assertEquals("[fail -1 force close, " + ok(acc) + ", " + ok(acc) + "]", results.toString());
    }

    @Test
    public void loginCheckRefusals_11036AndOtherResultsToastAndFail() throws Exception {
        JsonObject gone = account("destroyedPlayer");
        play("list");
        // This check fails: the toast shows, and the callback gets -1 with the server's JSON,
        // whose result is 11036.
        hostLogin(gone);
        assertTrue(play("list").contains("toast: \"该账号已注销，请使用其他账号登录\""));
        // An unknown account id with a well-formed token fails with result 0 and a different
        // toast.
        hostLogin(JsonParser.parseString("{accountid:'999999', token:'0123456789abcdef0123456789abcdef'}").getAsJsonObject());
        assertTrue(play("list").contains("toast: \"登录已失效，请重新登录\""));
        // Failures keep the server reply as their message, so the result codes are checked inside
        // it.
        assertTrue(results.toString(), results.get(0).startsWith("fail -1 {") && results.get(0).contains("\"result\":11036"));
        assertTrue(results.toString(), results.get(1).startsWith("fail -1 {") && results.get(1).contains("\"result\":0"));
    }

    @Test
    public void loginCheckActivationCode_wrongCodeRefused_rightCodeLogsIn() throws Exception {
        JsonObject acc = account("activatePlayer");
        // The first list's output includes the activation code printed for this account; the
        // pattern captures it.
        Matcher m = Pattern.compile("activation code for account \\S+ \\(activatePlayer\\): (\\w+)").matcher(play("list"));
        assertTrue(m.find());
        DHPlatform.getInstance().login(game(), acc, loginCallback);
        // A wrong code keeps the input on screen, shows the error toast and calls nothing back.
        play("list", "type dh_activation_code_input 00000000", "tap dh_activation_code_submit");
        assertTrue(lastScreen(), lastScreen().contains("toast: \"激活码错误\"") && lastScreen().contains("#dh_activation_code_input"));
        assertTrue(results.isEmpty());
        play("type dh_activation_code_input " + m.group(1), "tap dh_activation_code_submit");
        await(1);
        assertEquals("[" + ok(acc) + "]", results.toString());
    }

    @Test
    public void ordersRequestRecordVerifyAndCpOrder() throws Exception {
        String uid = hostLogin(gameLogin()).get("accountid").getAsString();
        LoginPayManager lpm = DHPlatform.getInstance().getSDKCfg();
        results.clear();
        // payOrder asks the server for an order; the callback keeps it in order.
        lpm.payOrder(game(), payInfo(uid, ""), new TransDataCallback() {
            public void onResult(DHTransData data) { order = data; results.add("order " + data.dhorder); }
            public void onFailed(int code, String msg) { results.add("fail " + code + " " + msg); }
        });
        await(1);
        assertTrue(results.toString(), order != null && !order.dhorder.isEmpty());
        // The order id is also cached under orderId and recorded in the trans table as kind order.
        assertEquals(order.dhorder, CacheManager.getString("orderId"));
        assertEquals("order", query("SELECT kind FROM trans WHERE dh_order = ?", order.dhorder));
        lpm.verifyOrder(game(), order, orderCallback); // the stand-in never pays: refused after its retries
        await(2);
        assertTrue(results.get(1), results.get(1).startsWith("fail -1 ") && results.get(1).contains("未支付"));
        // Without isCP, createCpOrder answers ok with an order id and leaves no rows of kind
        // trans.
        lpm.createCpOrder(game(), payInfo(uid, ""), orderCallback);
        await(3);
        assertTrue(results.get(2), results.get(2).matches("ok \\S+"));
        assertEquals("0", query("SELECT COUNT(*) FROM trans WHERE kind = ?", "trans"));
        // isCP in the framework config's DATA changes how createCpOrder behaves; it is removed in
        // finally so other tests see the default.
        DHFramework.getInstance().getConf(game()).DATA.putBoolean("isCP", true);
        try {
            lpm.createCpOrder(game(), payInfo(uid, ""), orderCallback);
            // Two identical requests give the same order id, so results 3 and 4 must be equal.
            lpm.createCpOrder(game(), payInfo(uid, ""), orderCallback);
            await(5);
            lpm.createCpOrder(game(), with(payInfo(uid, ""), "{price:0}"), orderCallback); // refused with a message
            await(6);
        } finally {
            DHFramework.getInstance().getConf(game()).DATA.remove("isCP");
        }
        assertTrue(results.toString(), results.get(3).matches("ok \\S+") && results.get(3).equals(results.get(4)));
        // A price of 0 fails with -1 and a server reply containing 金额无效.
        assertTrue(results.get(5), results.get(5).startsWith("fail -1 {") && results.get(5).contains("金额无效"));
    }

    @Test
    public void payWhilePayIsClosed_bothOrderRequestsFailAndLeaveNoLoadingBox() throws Exception {
        play("list");
        TransDataCallback cb = new TransDataCallback() {
            public void onResult(DHTransData data) { results.add("order " + data.dhorder); }
            public void onFailed(int code, String msg) { results.add("fail " + code + " " + msg); }
        };
        // With openPay false, both pay and payOrder fail with -1 and 充值系统已关闭, and neither leaves
        // the loading box up.
        DHFramework.getInstance().getConf(game()).DATA.putBoolean("openPay", false);
        try {
            DHPlatform.getInstance().getSDKCfg().pay(game(), payInfo("1", ""), cb);
            DHPlatform.getInstance().getSDKCfg().payOrder(game(), payInfo("1", ""), cb);
        } finally {
            DHFramework.getInstance().getConf(game()).DATA.remove("openPay");
        }
        assertFalse(play("list"), lastScreen().contains("加载中"));
        assertEquals("[fail -1 充值系统已关闭, fail -1 充值系统已关闭]", results.toString());
    }

    @Test
    public void idCardCheck_passesOnlyOnceTheAccountIsVerified() throws Exception {
        JsonObject acc = account("cardPlayer");
        play("list");
        hostLogin(acc);
        results.clear();
        LoginPayManager lpm = DHPlatform.getInstance().getSDKCfg();
        // An empty JSON fails with code 0; with a real name and ID number the check returns the
        // account's login.
        lpm.checkIdCard(game(), "{}", loginCallback);
        await(1);
        lpm.checkIdCard(game(), "{\"realname\":\"张三\",\"idcard\":\"11010519491231002X\"}", loginCallback);
        await(2);
        assertTrue(results.get(0), results.get(0).startsWith("fail 0 "));
        assertEquals(ok(acc), results.get(1));
    }

    // ------------------------------------------------------------------ helpers

    /** Lets the phone run ("list" settles it) until n callbacks have answered. */
    private void await(int n) throws Exception {
        // Up to 60 list rounds; if fewer than n answers arrived, the assertion fails and prints
        // what was collected.
        for (int i = 0; i < 60 && results.size() < n; i++) play("list");
        assertTrue("waited for " + n + " results: " + results, results.size() >= n);
    }

    /** The game signs in through the SDK (one-tap, real-name on first use); returns the login datum it got. */
    private JsonObject gameLogin() throws Exception {
        // One-tap login followed by the real-name form; the last success line holds the datum.
        String out = play("tap login", "tap dalvadex_ql_cb", "tap 一键登录", "type dalvadex_edittext_name 张三",
                "type dalvadex_edittext_idcard 110101199003071233", "tap 提交认证");
        int at = out.lastIndexOf("RESULT login onLoginSuccess ");
        assertTrue(out, at >= 0);
        // 28 is the length of "RESULT login onLoginSuccess ", so the substring starts at the JSON
        // and ends at the line break; the line must end with a newline, or indexOf returns -1 and
        // substring throws.
        return JsonParser.parseString(out.substring(at + 28, out.indexOf('\n', at))).getAsJsonObject();
    }

    /** The host checks the channel login (DHPlatform.login) and waits for the answer. */
    private JsonObject hostLogin(JsonObject channelLogin) throws Exception {
        // Waits for one result more than before, so it works whether or not results was cleared.
        int n = results.size();
        DHPlatform.getInstance().login(game(), channelLogin, loginCallback);
        await(n + 1);
        return channelLogin;
    }

    /** Registers an account on the server and signs it in there; returns its login datum (only the id for a deleted one). */
    private JsonObject account(String name) throws Exception {
        // The MD5 of secret1 is used as the password for both registration and login.
        String pwd = DHSecurityUtils.getMd5("secret1");
        JsonObject reg = JsonParser.parseString(post("/Native/AjaxRegSDKHandler.ashx", "action=accountreg&username=" + name + "&userpwd=" + pwd)).getAsJsonObject();
        JsonObject login = JsonParser.parseString(post("/Native/AjaxQuickLoginSDK.ashx", "action=accountlogin&username=" + name + "&userpwd=" + pwd)).getAsJsonObject();
        // When the login reply's datum is not an object, as for a deleted account, the
        // registration datum is returned instead.
        return login.get("datum").isJsonObject() ? login.getAsJsonObject("datum") : reg.getAsJsonObject("datum");
    }

    private static String ok(JsonObject login) {
        return "ok " + login.get("accountid").getAsString() + " " + login.get("token").getAsString();
    }

    /**
     * Fixed request: area 1, role r1, product gems60 at price 600 in CNY; uid and gameInfo are
     * placed unescaped inside single quotes.
     */
    private static DHPlatformPayInfo payInfo(String uid, String gameInfo) {
        return new Gson().fromJson("{areaId:1, uid:'" + uid + "', uname:'Hero', roleId:'r1', roleLevel:'3', proId:'gems60',"
                + " proName:'gems', proNum:1, price:600, currency:'CNY', memo:'m1', cpOrderId:'cp1', gameInfo:'" + gameInfo + "'}", DHPlatformPayInfo.class);
    }

    /** The pay info with the given fields replaced. */
    private static DHPlatformPayInfo with(DHPlatformPayInfo info, String fields) {
        // Turns the info into a JSON tree, overwrites or adds each given field and reads it back,
        // so fields not named keep their values; "{price:0}" changes only the price.
        JsonObject o = new Gson().toJsonTree(info).getAsJsonObject();
        JsonParser.parseString(fields).getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return new Gson().fromJson(o, DHPlatformPayInfo.class);
    }

    private String query(String sql, String arg) {
        // Runs one query with a single bound argument and returns the first column of the first
        // row, or null when there is no row.
        try (Cursor c = TransDbHelper.getInstance(game()).getReadableDatabase().rawQuery(sql, new String[] {arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
