/*
 * Unit-checks the pieces the cashier is built from, without a game or a login. These are encoding
 * an order into a query string, splitting and decoding URLs, reading an Alipay result string, and
 * checking numbers. They also drive the cashier dialog's URL interceptor and close matcher through
 * reflection. Every test shares the cache entries set in setUp, which give the cashier and
 * callback addresses that those matchers compare against. Listener calls are collected as text in
 * results.
 */
package com.dalvadex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import com.dalvadex.pay.dialog.DialogPay;
import com.dalvadex.pay.entities.PayCallBackInfo;
import com.dalvadex.pay.entities.PayInfo;
import com.dalvadex.pay.listening.PayListening;
import com.dalvadex.pay.ui.NoticeDialog;
import com.dalvadex.pay.ui.UrlCloseMatcher;
import com.dalvadex.pay.ui.UrlInterceptor;
import com.dalvadex.pay.util.NumberUtils;
import com.dalvadex.pay.util.PayParamEncoder;
import com.dalvadex.pay.util.UrlParser;
import com.dalvadex.pay.util.alipay.PayResult;
import com.dh.framework.manager.CacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** The rules the pay job rests on: the cashier URL's query, reading URLs, the Alipay result, and the cashier's URL matching. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    private static final String CASHIER = "http://127.0.0.1:18765/pay/cashier";
    private static final String CALLBACK = "http://127.0.0.1:18765/pay/callback";

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // The cashier address and the callback base are cached under these keys before any dialog
        // is created, so each DialogPay built by open() sees them.
        CacheManager.put("apipayaction_link", CASHIER);
        CacheManager.put("webview_pay_callback", CALLBACK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void payParamEncoderGivesTheOrderAsAnEncodedQueryInFixedKeyOrder() {
        PayInfo p = new PayInfo();
        p.setAppId(1001);
        p.setMainChannel(2);
        p.setSecoChannel(3);
        p.setAccountId("100001");
        p.setRoleName("勇者 A&B=1");
        p.setProductName("60 gems+");
        p.setPrice(600);
        p.setCpOrderId("cp/1?x");
        // Keys come in a fixed order, and unset text fields (token, serverid, roleid, productid,
        // memo) appear as empty values. Values are UTF-8 form-encoded: "60 gems+" becomes
        // "60+gems%2B", "A&B=1" becomes "A%26B%3D1", and "cp/1?x" becomes "cp%2F1%3Fx".
        assertEquals("appid=1001&mainchannel=2&secochannel=3&accountid=100001&token=&serverid=&roleid="
                + "&rolename=%E5%8B%87%E8%80%85+A%26B%3D1&productid=&productname=60+gems%2B&price=600"
                + "&cporderid=cp%2F1%3Fx&memo=", PayParamEncoder.encode(p));
    }

    @Test
    public void urlParserSplitsBaseAndDecodedParams() {
        // The base is cut at the first '?', so a second '?' in the query does not change it; a URL
        // without a query is returned whole.
        assertEquals(CASHIER, UrlParser.getBaseUrl(CASHIER + "?back=1?x"));
        assertEquals(CASHIER, UrlParser.getBaseUrl(CASHIER));
        assertEquals("", UrlParser.getBaseUrl(null));

        Map<String, String> m = UrlParser.getParams(CALLBACK + "?mod=alipay&val=a%2Bb%3D&j=a+b&back&e=%zz&k=x=y#top");
        // Each value is decoded as form data ("a%2Bb%3D" gives "a+b=" and "a+b" gives "a b"). A
        // key without '=' maps to "", an invalid escape such as "%zz" is kept as written, and only
        // the first '=' splits a pair, so k=x=y gives "x=y". The "#top" fragment is dropped.
        assertEquals(Map.of("mod", "alipay", "val", "a+b=", "j", "a b", "back", "", "e", "%zz", "k", "x=y"), m);
        // Keys keep the order in which they appear in the query.
        assertEquals(List.of("mod", "val", "j", "back", "e", "k"), new ArrayList<>(m.keySet()));
        assertTrue(UrlParser.getParams(CASHIER).isEmpty());
        assertTrue(UrlParser.getParams(null).isEmpty());
    }

    @Test
    public void alipayResultStatusAndNumberCheck() {
        assertEquals("6001", new PayResult("resultStatus={6001};memo={用户取消};result={}").getResultStatus());
        // The status is found by its key wherever it stands, and a '}' inside a quoted value in
        // the result field does not end the match early.
        assertEquals("9000", new PayResult("memo={};result={a=1;b=\"}\"};resultStatus={9000}").getResultStatus());
        assertNull(new PayResult("memo={x};result={}").getResultStatus());
        assertNull(new PayResult(null).getResultStatus());

        for (String n : new String[] {"9000", "-1", "+4000", "2147483647"}) assertTrue(n, NumberUtils.isNum(n));
        // Only an optional sign followed by digits is accepted, up to the int limit: 2147483648 is
        // one past Integer.MAX_VALUE and is rejected, as are spaces and decimals.
        for (String n : new String[] {null, "", "12a", "4000.0", " 1", "2147483648"}) assertFalse(n, NumberUtils.isNum(n));
    }

    @Test
    public void cashierInterceptsOnlyTheExactCallbackBaseAndDecodesJsonData() {
        UrlInterceptor pay = interceptor(open());
        // A trailing character after the base, another host name for the same machine, or the
        // cashier address are all left to the WebView, even when they carry mod=payfail.
        assertFalse(pay.shouldIntercept(CALLBACK + "x?mod=payfail"));
        assertFalse(pay.shouldIntercept(CALLBACK.replace("127.0.0.1", "localhost") + "?mod=payfail"));
        assertFalse(pay.shouldIntercept(CASHIER + "?back=1&mod=payfail"));
        // An unknown mod and the bare callback base are both claimed, yet neither reports anything
        // to the listener.
        assertTrue("an unknown mod is swallowed", pay.shouldIntercept(CALLBACK + "?mod=unknown"));
        assertTrue(pay.shouldIntercept(CALLBACK));
        assertEquals(List.of(), results);

        // Base64 "eyJhIjoiPj4+In0=" of {"a":">>>"} holds a '+': raw (read back as a space) and %2B both decode.
        String json = "{\"a\":\">>>\"}", b64 = Base64.getEncoder().encodeToString(json.getBytes());
        assertTrue(b64.contains("+"));
        // Each decode uses its own dialog, and both forms of the '+' yield the same JSON in a
        // PayFailure report.
        assertTrue(interceptor(open()).shouldIntercept(CALLBACK + "?mod=payfail&jsonData=" + b64));
        assertTrue(interceptor(open()).shouldIntercept(CALLBACK + "?mod=payfail&jsonData=" + b64.replace("+", "%2B").replace("=", "%3D")));
        assertEquals(List.of("OnSuccess PayFailure " + json, "OnSuccess PayFailure " + json), results);
    }

    @Test
    public void closingReportsTheGameWhenPaidOrOnAnyBackPageElseAsks() {
        DialogPay pay = open();
        UrlCloseMatcher close = closer(pay);
        // A return page with back=0 still counts as a back page, and its empty jsonData gives an
        // empty result, hence the trailing space in the expected entry.
        assertTrue(close.matches(CASHIER + "?back=0&jsonData="));
        assertEquals(List.of("OnSuccess PayCallBackGame "), results);
        results.clear();
        // None of these is a cashier back page, including null, so each close shows the notice
        // instead of reporting.
        for (String url : new String[] {CASHIER + "?appid=1001", CALLBACK + "?back=1", CASHIER + "x?back=1", null}) {
            assertFalse(url, close.matches(url));
            assertTrue("the give-up/continue notice", ShadowDialog.getLatestDialog() instanceof com.dalvadex.pay.ui.NoticeDialog);
            // Dismissing the notice makes sure the next iteration checks a freshly shown one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(List.of(), results);

        // mod=dhb (paid with platform currency) reports nothing at once; the next close reports the game, once.
        String json = "{\"orderid\":\"DH1\"}";
        assertTrue(interceptor(pay).shouldIntercept(CALLBACK + "?mod=dhb&jsonData=" + Base64.getEncoder().encodeToString(json.getBytes())));
        assertEquals(List.of(), results);
        // After mod=dhb, even a plain cashier URL closes with the stored JSON; the second close
        // returns false, so the game is reported only once.
        assertTrue(close.matches(CASHIER + "?appid=1001"));
        assertFalse(close.matches(CASHIER + "?appid=1001"));
        assertEquals(List.of("OnSuccess PayCallBackGame " + json), results);
    }

    @Test
    public void noticeBuiltNotToCloseOnOutsideTouchStaysOpen() {
        NoticeDialog notice = new NoticeDialog(activity, false);
        notice.show();
        // A touch outside the window is the event that would close a dialog set to cancel on
        // outside touch.
        notice.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(notice.isShowing());
    }

    private DialogPay open() {
        return DialogPay.create(activity, 0, new PayListening() {
            @Override
            public void OnSuccess(PayCallBackInfo result) {
                results.add("OnSuccess " + result.getCallBackType() + " " + result.getResult());
            }

            @Override
            public void OnFailure(int errorCode, String errMsg) {
                results.add("OnFailure " + errorCode + " " + errMsg);
            }
        });
    }

    private static UrlInterceptor interceptor(DialogPay pay) {
        // Reads the private webDialog field and then its interceptor, so renaming either field
        // breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(pay, "webDialog"), "interceptor");
    }

    private static UrlCloseMatcher closer(DialogPay pay) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(pay, "webDialog"), "closeMatcher");
    }
}
