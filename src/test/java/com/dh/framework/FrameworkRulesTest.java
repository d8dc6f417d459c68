/*
 * Checks the framework pieces the platform code depends on, under Robolectric and without the
 * example game: observer-driven init through InitManager and CacheManager, URL building in DHUrl,
 * the HTTP helpers' callback delivery and the trans table in TransDbHelper. Every test uses the
 * Robolectric application as context. The HTTP test starts its own StubServer on a free port and
 * stops it in finally. call turns each asynchronous request into a string by idling the main
 * looper until the callback writes its answer.
 */
package com.dh.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;

import com.dalvadex.stub.server.StubServer;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.InitManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.utils.TransDbHelper;
import com.dh.server.DHUrl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** The framework and platform rules that the OAID lookup, pay-type routing and LoginPayManager rest on, where PlatformJobsTest doesn't take the path. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {
    /**
     * Context for the framework singletons, the cache and the database.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void initRunsObserversOnceInInitTypeOrder_lateOnesAtOnce_configValuesWin() {
        // Set before init, so the final check shows that init keeps a value already present for
        // dh_channelName.
        CacheManager.put("dh_channelName", "from-config");
        List<String> ran = new ArrayList<>();
        // Registered in reverse order with types 2 and then 1; the run order [first, second] shows
        // that init sorts by initType, not by registration order.
        InitManager.registerObserver(observer("second", 2, ran));
        InitManager.registerObserver(observer("first", 1, ran));
        assertFalse(DHFramework.getInstance().getConf(app).isInit());
        assertTrue(ran.isEmpty());
        DHFramework.getInstance().init(app);
        // The second init adds nothing to ran, so observers run once.
        DHFramework.getInstance().init(app);
        assertEquals("[first, second]", ran.toString());
        assertTrue(DHFramework.getInstance().getConf(app).isInit());
        // An observer registered after init runs at once, whatever its initType.
        InitManager.registerObserver(observer("late", 0, ran));
        assertEquals("[first, second, late]", ran.toString());
        assertEquals("1001", CacheManager.getString("dh_appId")); // meta-data as text
        assertEquals("from-config", CacheManager.getString("dh_channelName"));
    }

    @Test
    public void queryUrlAppendsEncodedParams_missingKeyGivesEmpty() throws Exception {
        // The value holds a space and an ampersand; the expected URLs show form encoding (space as
        // +, & as %26), joined with ? or, when the stored URL already has a query, with &.
        JSONObject params = new JSONObject().put("packageName", "a b&c");
        CacheManager.put("k1", "http://h/p");
        CacheManager.put("k2", "http://h/p?x=1");
        assertEquals("http://h/p?packageName=a+b%26c", DHUrl.queryUrl(app, "k1", params));
        assertEquals("http://h/p?x=1&packageName=a+b%26c", DHUrl.queryUrl(app, "k2", params));
        assertEquals("http://h/p", DHUrl.queryUrl(app, "k1", null));
        // A key that is not cached gives an empty string, even with params.
        assertEquals("", DHUrl.queryUrl(app, "missing", params));
        // A stored null reads back as an empty string.
        CacheManager.put("k1", null);
        assertEquals("", CacheManager.getString("k1"));
    }

    @Test
    public void httpAnswersReachTheCallbackOnTheMainLooper_errorsAsOnFailureWithStatusOrMinusOne() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl reports the chosen one.
        StubServer server = StubServer.start(0);
        try {
            ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
            params.put("packageName", "pkg one&two");
            String ok = call(server.baseUrl() + "/oaid/cert", params, true);
            // The reply is a PEM block; the regex takes the Base64 between the header and the END
            // line, and its decoded text must hold the package parameter exactly as sent.
            String pem = ok.replaceAll("(?s).*CERTIFICATE-----(.*)-----END.*", "$1");
            assertTrue(ok, new String(Base64.decode(pem, Base64.DEFAULT), StandardCharsets.UTF_8).contains("package=pkg one&two"));
            // Without packageName the server answers 400, which arrives as onFailure carrying that
            // status.
            assertTrue(call(server.baseUrl() + "/oaid/cert", new ConcurrentHashMap<>(), true).startsWith("failure 400 HTTP 400"));
            // A connection to port 1 on localhost is refused; with no HTTP status, the error
            // number is -1.
            assertTrue(call("http://127.0.0.1:1/refused", new ConcurrentHashMap<>(), false).startsWith("failure -1 "));
        } finally {
            server.stop();
        }
    }

    @Test
    public void transRecordsKeepOrders_deleteOnlyTransactions_valuesAsParameters() {
        TransDbHelper db = TransDbHelper.getInstance(app);
        DHTransData data = new DHTransData();
        // Quotes and a semicolon in the values must come back literally, which holds when they are
        // bound as parameters rather than written into the SQL.
        data.setUserid("u'1");
        data.setMemo("it's \"quoted\"; DROP TABLE trans");
        data.dhorder = "DH1";
        long order = db.saveOrder(data);
        long trans = db.addTrans(data);
        // Both rows go to one table with increasing row ids, the trans row after the order row.
        assertTrue(order > 0 && trans > order);
        // deleteTrans removes only rows of kind trans: given the order's id it deletes nothing,
        // and given the trans id it deletes exactly one row.
        assertEquals(0, db.deleteTrans(order));
        assertEquals(1, db.deleteTrans(trans));
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT kind, dh_order, userid, memo FROM trans", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("order DH1 u'1 it's \"quoted\"; DROP TABLE trans",
                    c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
    }

    /**
     * Observer that records its name when init runs and reports the given type for ordering.
     */
    private static CacheManager.Observer observer(final String name, final int type, final List<String> ran) {
        return new CacheManager.Observer() {
            public void init(Context context) { ran.add(name); }
            public int initType() { return type; }
        };
    }

    /** One request (GET or POST); idles the main looper until its callback has run; "success body" or "failure errorNo msg". */
    private String call(String url, ConcurrentHashMap<String, String> params, boolean get) throws Exception {
        // A one-element array lets the anonymous callback hand its answer back.
        final String[] answer = new String[1];
        DHHttpCallBack<String> cb = new DHHttpCallBack<String>() {
            public void onSuccess(String body) { answer[0] = "success " + body; }
            public void onFailure(Throwable t, int errorNo, String msg) { answer[0] = "failure " + errorNo + " " + msg; }
        };
        if (get) DHHttpUtils.get(app, url, params, cb, 5, 1);
        else DHHttpUtils.post(app, url, params, cb);
        // Polls for up to 20 seconds, idling the main looper every 10 ms so callbacks posted to it
        // run; with no answer the result is "null".
        for (long end = System.currentTimeMillis() + 20000; answer[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return String.valueOf(answer[0]);
    }
}
