/*
 * Drives the game through its login and pay buttons and checks what the phone shows after each
 * step. Shared setup logs in as a guest and opens the cashier dialog. The tests then follow the
 * page's links, the close button, a simulated load error and direct navigations fed to the
 * WebView's client, reading RESULT lines for the listener calls the game received. The cashier
 * stays open only until one result is reported, so a test that needs it again taps pay to open a
 * new one.
 */
package com.dalvadex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvadex.DHSDKAPI;
import com.dalvadex.example.GameTest;
import com.dalvadex.pay.entities.PayCallBackInfo;
import com.dalvadex.pay.entities.PayInfo;
import com.dalvadex.pay.listening.PayListening;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The game's pay button opens the cashier WebView; the page's links and the close button report to the game. */
public class PayJobTest extends GameTest {

    /** Logs in as the device's guest (guest-first config, the guest notice closed) and opens the cashier from the game. */
    private String loginAndOpenCashier() throws Exception {
        config.put("firstlogin", "guest");
        // The guest-first config makes login land on the guest path, and the close tap dismisses
        // the guest notice before login is reported.
        assertTrue(play("tap login", "tap dalvadex_iv_close").contains("RESULT login onLoginSuccess"));
        play("tap pay");
        String screen = lastScreen();
        // The screen text is passed as the assertion message, so a failure prints what was
        // actually showing.
        assertTrue(screen, screen.contains("web #webview"));
        return screen;
    }

    @Test
    public void payOpensTheCashierWithTheGamesOrderAndHandsOverToTheGame() throws Exception {
        String cashier = loginAndOpenCashier();
        // The cashier URL carries the logged-in account id after the app and channel ids.
        assertTrue(cashier, cashier.contains("/pay/cashier?appid=1001&mainchannel=1&secochannel=1&accountid=1000"));
        // The ampersands on both sides make the check match whole parameters, and "60+gems" shows
        // the space in the product name encoded as '+'.
        assertTrue(cashier, cashier.contains("&productid=gems60&productname=60+gems&price=600&"));
        assertTrue(cashier, cashier.contains("&memo=example&version=2.3.6&weixinid=wx_dalvadex_app&qpayid=qq_dalvadex_app&jsonData="));
        // The order number is read from the page text so the callback check below can require that
        // exact id in the JSON handed to the game.
        Matcher order = Pattern.compile("订单号：(DH\\d+)").matcher(cashier);
        assertTrue(cashier, order.find());

        play("link 5"); // 交给游戏: mod=callbackgame
        String screen = lastScreen();
        assertTrue(screen, screen.contains("RESULT pay OnSuccess PayCallBackGame {\"orderid\":\"" + order.group(1) + "\""));
        // Handing the order to the game also closes the cashier.
        assertFalse("the cashier is closed", screen.contains("web #webview"));
    }

    @Test
    public void cashierLinksAlipayUnpaidUnionsWithoutChannelAndFailure() throws Exception {
        loginAndOpenCashier();
        play("link 1"); // 支付宝支付: the Alipay stand-in answers unpaid
        String screen = lastScreen();
        assertTrue(screen, screen.contains("toast: \"支付失败\""));
        assertTrue("the cashier stays", screen.contains("web #webview") && !screen.contains("RESULT pay"));
        play("link 2", "link 3"); // 微信支付 / QQ钱包: no "wechat"/"qq" union in this build, nothing happens
        screen = lastScreen();
        // play() with no steps only collects output, which confirms that neither link reported to
        // the listener.
        assertTrue(screen, screen.contains("web #webview") && !play().contains("RESULT pay"));

        play("link 6"); // 支付失败: mod=payfail, reported through OnSuccess
        screen = lastScreen();
        // A payment failure from the page still reaches the game through OnSuccess, with the
        // callback type PayFailure rather than through OnFailure.
        assertTrue(screen, screen.contains("RESULT pay OnSuccess PayFailure {\"orderid\":\"DH"));
        assertFalse(screen.contains("web #webview"));
    }

    @Test
    public void closingTheCashierAsksGiveUpOrContinueAndTheReturnPageClosesToTheGame() throws Exception {
        loginAndOpenCashier();
        play("tap img_close");
        // Closing a plain cashier page asks first with a notice offering give-up or continue, and
        // reports nothing yet.
        assertTrue(lastScreen(), lastScreen().contains("dialog NoticeDialog") && lastScreen().contains("放弃订单"));
        play("tap 继续支付");
        assertTrue("continue keeps the cashier", lastScreen().contains("web #webview") && !play().contains("RESULT pay"));
        play("tap img_close", "tap 放弃订单");
        // Giving up is reported as PayGiveUpOrder with no result data.
        assertTrue(lastScreen(), lastScreen().contains("RESULT pay OnSuccess PayGiveUpOrder null"));
        assertFalse(lastScreen().contains("web #webview"));

        // The give-up closed the cashier, so pay is tapped again before following the
        // platform-currency link.
        play("tap pay", "link 4"); // 平台币支付: the server's ?back=1 return page
        assertTrue(lastScreen(), lastScreen().contains("/pay/cashier?back=1&orderid=DH"));
        play("tap img_close");
        // On a back=1 return page the close button reports the game directly and shows no notice.
        assertTrue(lastScreen(), lastScreen().contains("RESULT pay OnSuccess PayCallBackGame"));
        assertFalse(lastScreen().contains("NoticeDialog") || lastScreen().contains("web #webview"));
    }

    @Test
    public void tenpayReturnReportsTheGameOrTheFailure() throws Exception {
        loginAndOpenCashier();
        // pay_result=0 counts as success and closes the cashier with a PayCallBackGame report.
        String shown = navigate(server.baseUrl() + "/tenpay_callback.aspx?pay_result=0&attach=attach");
        assertTrue(shown, shown.contains("RESULT pay OnSuccess PayCallBackGame") && !shown.contains("web #webview"));

        // The first navigation closed the cashier, so a new one is opened for the failing case.
        play("tap pay");
        shown = navigate(server.baseUrl() + "/tenpay_callback.aspx?pay_result=1&attach=attach");
        // A nonzero pay_result reaches OnFailure with code 0 and a message that ends in the
        // returned result.
        assertTrue(shown, shown.contains("RESULT pay OnFailure 0 tenpay failed, result:1") && !shown.contains("web #webview"));
    }

    @Test
    public void payInfoWithAppIdZeroIsRefused() throws Exception {
        // Nothing is logged in here, so the PayInfo below carries only what this test sets.
        play("list");
        List<String> results = new ArrayList<>();
        // setAppId is never called, so the app id keeps its default, which the test name treats as
        // zero.
        PayInfo payInfo = new PayInfo();
        payInfo.setProductName("60 gems");
        payInfo.setPrice(600);
        DHSDKAPI.getInstance().pay(game(), new PayListening() {
            @Override
            public void OnSuccess(PayCallBackInfo result) {
                results.add("OnSuccess " + result.getCallBackType());
            }

            @Override
            public void OnFailure(int errorCode, String errMsg) {
                results.add("OnFailure " + errorCode);
            }
        }, payInfo);
        play("list");
        assertTrue(lastScreen(), lastScreen().contains("toast: \"appId error\""));
        assertFalse("no cashier", lastScreen().contains("web #webview"));
        // The refusal is a toast only; neither listener method is called.
        assertEquals("no listener call", List.of(), results);
    }

    @Test
    public void reloadAfterAFailedLoadShowsThePageAgain() throws Exception {
        loginAndOpenCashier();
        // The view id is looked up by resource name in the app's package, and the cashier is the
        // most recent dialog.
        WebView web = ShadowDialog.getLatestDialog().findViewById(app().getResources().getIdentifier("webview", "id", app().getPackageName()));
        // A connection error on the URL last loaded is reported to the cashier's own
        // WebViewClient, as the WebView would report it.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", shadowOf(web).getLastLoadedUrl());
        play("list");
        // After the error the web view is hidden and a reload button is shown in its place.
        assertTrue(lastScreen(), lastScreen().contains("#reload_btn") && !lastScreen().contains("web #webview"));
        play("tap reload_btn"); // the network is back
        assertTrue(lastScreen(), lastScreen().contains("web #webview") && !lastScreen().contains("#reload_btn"));
    }

    /** The page navigates its top frame to the URL (a redirect or a script), as the WebView reports it to its client; returns what the phone showed. */
    private String navigate(String url) throws Exception {
        // The output length before the navigation is noted so the substring at the end keeps only
        // the lines that appeared afterwards.
        int before = play().length();
        Dialog d = ShadowDialog.getLatestDialog();
        WebView web = d.findViewById(app().getResources().getIdentifier("webview", "id", app().getPackageName()));
        // The client must claim the URL; if it returned false, the WebView would load the page
        // itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return play("list").substring(before);
    }

}
