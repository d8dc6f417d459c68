/*
 * Robolectric tests of the login layer's rules. They check how LoginApi.handleLoginResult turns
 * one server reply into exactly one listener event and updates the saved login and account
 * history. They check how UserInfoDao orders, replaces and deletes history entries. They also
 * check how UrlConfig and CacheConfig load the config and the enabled channel list. handle drains
 * the main looper so that callbacks posted there are counted.
 */
package com.dalvadex.login.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalvadex.common.util.CacheConfig;
import com.dalvadex.common.util.UrlConfig;
import com.dalvadex.login.common.db.UserInfoDao;
import com.dalvadex.login.common.db.entities.UserInfo;
import com.dalvadex.login.common.listener.LoginListener;
import com.dh.framework.manager.CacheManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The rules the login jobs rest on: reading a login reply, the account history, the config and its channel list. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    /**
     * A saved login for account 7, used to check which failure replies clear it.
     */
    private static final String SAVED = "{\"accountid\":\"7\",\"account\":\"amy\",\"token\":\"t7\",\"timestamp\":\"1\"}";
    private Activity activity;
    /**
     * Records each listener call in order, as one text line per event.
     */
    private final List<String> events = new ArrayList<>();
    private final LoginListener listener = new LoginListener() {
        @Override
        public void onLoginSuccess(String data) {
            events.add("success " + data);
        }

        @Override
        public void onLogoutSuccess() {
            events.add("logout");
        }

        @Override
        public void onLoginCancel() {
            events.add("cancel");
        }

        @Override
        public void onLoginFail(String msg) {
            events.add("fail " + msg);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String handle(String reply) {
        events.clear();
        LoginApi.getInstance().handleLoginResult(activity, reply, listener);
        // idle runs everything posted to the main looper, so callbacks delivered asynchronously
        // are recorded before the count check, which requires exactly one event per reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events.toString(), 1, events.size());
        return events.get(0);
    }

    @Test
    public void loginReply10000IsSavedWithUserinfoAsObjectAndLeadsTheHistory() throws Exception {
        UserInfo other = new UserInfo();
        other.setUid("3");
        // An existing history entry for uid 3, so the test can check that the new login goes first
        // and the list grows to two.
        UserInfoDao.getInstance().save(activity, other);
        // userinfo is a JSON string inside datum; the assertion below reads userinfo as an object,
        // so the data passed to the listener must hold it parsed into a nested object.
        String datum = "{\"accountid\":\"7\",\"account\":\"amy\",\"token\":\"t7\",\"timestamp\":\"1\",\"logintype\":\"1\","
                + "\"userinfo\":\"{\\\"indulge\\\":{\\\"realNameAuthLevel\\\":0,\\\"isRealNameAuth\\\":1,\\\"indulgeLevel\\\":0,\\\"indulge\\\":0}}\"}";
        // datum itself is quoted as a string, and resultCode 10000 is the reply the test treats as
        // a success.
        String event = handle("{\"resultCode\":10000,\"resultInfo\":\"\",\"datum\":" + JSONObject.quote(datum) + "}");

        assertTrue(event, event.startsWith("success "));
        String data = event.substring("success ".length());
        assertEquals(0, new JSONObject(data).getJSONObject("userinfo").getJSONObject("indulge").getInt("indulge"));
        // The data given to onLoginSuccess is exactly what queryLoginResult returns afterwards.
        assertEquals(data, LoginApi.getInstance().queryLoginResult(activity));
        List<UserInfo> history = UserInfoDao.getInstance().find(activity);
        assertEquals("7", history.get(0).getUid());
        assertEquals("amy", history.get(0).getUname());
        assertEquals("t7", history.get(0).getToken());
        assertEquals(2, history.size());
    }

    @Test
    public void loginReplyFailuresReportResultInfoAndForgetOnlyTheStaleSavedLogin() {
        LoginApi.getInstance().saveLoginResult(activity, SAVED);
        // 11006: the token of the account named in datum is no longer valid.
        assertEquals("fail 登录已失效", handle("{\"resultCode\":11006,\"resultInfo\":\"登录已失效\",\"datum\":\"8\"}"));
        // A stale-token reply naming another account (8) reports the failure but keeps the saved
        // login of account 7.
        assertEquals(SAVED, LoginApi.getInstance().queryLoginResult(activity));
        assertEquals("fail 登录已失效", handle("{\"resultCode\":11006,\"resultInfo\":\"登录已失效\",\"datum\":\"7\"}"));
        // The same code naming the saved account 7 clears the saved login to "".
        assertEquals("", LoginApi.getInstance().queryLoginResult(activity));

        LoginApi.getInstance().saveLoginResult(activity, SAVED);
        // Code 11002 shows resultInfo as a toast and leaves the saved login in place.
        assertEquals("fail 账号或密码错误", handle("{\"resultCode\":11002,\"resultInfo\":\"账号或密码错误\",\"datum\":\"\"}"));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(SAVED, LoginApi.getInstance().queryLoginResult(activity));

        // A reply that is not JSON gives a fixed failure message rather than an exception.
        assertEquals("fail 登录返回数据异常", handle("<html>502</html>"));
    }

    @Test
    public void historyKeepsTheLatestFirstReplacesByIdDeletesOneAndIsNeverNull() {
        UserInfoDao dao = UserInfoDao.getInstance();
        // An empty history is an empty list, not null.
        assertTrue(dao.find(activity).isEmpty());
        dao.save(activity, user("1", "old"));
        dao.save(activity, user("2", "b"));
        // Saving uid 1 again replaces its older entry and moves it to the front, so the order
        // becomes 1 (token "new") then 2.
        dao.save(activity, user("1", "new"));
        List<UserInfo> users = dao.find(activity);
        assertEquals(2, users.size());
        assertEquals("1", users.get(0).getUid());
        assertEquals("new", users.get(0).getToken());
        assertEquals("2", users.get(1).getUid());

        // Deleting an unknown uid changes nothing; deleting 2 leaves only uid 1.
        dao.delete(activity, "9");
        dao.delete(activity, "2");
        users = dao.find(activity);
        assertEquals(1, users.size());
        assertEquals("1", users.get(0).getUid());

        // Corrupt stored history reads as an empty list instead of throwing.
        activity.getSharedPreferences("dalvadex_users", 0).edit().putString("users", "{broken").commit();
        assertTrue(dao.find(activity).isEmpty());
    }

    private static UserInfo user(String uid, String token) {
        UserInfo u = new UserInfo();
        u.setUid(uid);
        u.setUname("u" + uid);
        u.setToken(token);
        return u;
    }

    @Test
    public void configLoadsThePreferencesCopyFirstElseTheShippedAsset() {
        UrlConfig.init(activity);
        // The first init reads the shipped asset, whose login URL is on 127.0.0.1.
        assertTrue(CacheManager.getString("login").startsWith("http://127.0.0.1:"));
        assertTrue(UrlConfig.isLoginOpen());
        assertFalse(UrlConfig.isGuestFirstLogin());
        assertTrue(CacheConfig.getInstance().isChannelEnabled(activity, "flashlogin"));
        assertEquals("^1[3-9]\\d{9}$", CacheConfig.getPhoneRegex());

        // A config copy in the dalvadex_config preferences takes precedence over the asset on the
        // next init.
        activity.getSharedPreferences("dalvadex_config", 0).edit().putString("dalvadex_config_json",
                "{\"openLogin\":\"0\",\"firstlogin\":\"guest\",\"login\":\"http://login.test\",\"static_config\":\"\","
                        + "\"oauthValueAndRoid\":[\"taptap\"]}").commit();
        UrlConfig.init(activity);
        assertEquals("http://login.test", UrlConfig.getLoginUrl(activity));
        assertFalse(UrlConfig.isLoginOpen());
        assertTrue(UrlConfig.isGuestFirstLogin());
        assertTrue(CacheConfig.getInstance().isChannelEnabled(activity, "taptap"));
        // The preferences copy replaces the whole channel list, so flashlogin from the asset is no
        // longer enabled.
        assertFalse(CacheConfig.getInstance().isChannelEnabled(activity, "flashlogin"));
    }

    @Test
    public void channelListMissingEmptyOrBrokenEnablesNothing() {
        // null, an empty array and text that is not a JSON array each leave flashlogin disabled.
        for (String list : new String[] {null, "[]", "flashlogin"}) {
            CacheManager.put("oauthValueAndRoid", list);
            assertFalse(list, CacheConfig.getInstance().isChannelEnabled(activity, "flashlogin"));
        }
    }
}
