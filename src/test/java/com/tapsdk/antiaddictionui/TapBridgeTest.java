/*
 * Drives the TapTap anti-addiction bridge and TapAuthorizationService under Robolectric, the way
 * the TDS bridge and the kit's UI call them. Before each test, a TapTap sign-in runs and the
 * bridge is initialised with the same client id. Every event the bridge reports is kept as a JSON
 * string. Engine answers are read synchronously through answer, events only after idling the main
 * looper through event, and authorization outcomes by polling in authorize, since those arrive
 * from a background thread.
 */
package com.tapsdk.antiaddictionui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.antiaddiction.entities.response.IdentifyState;
import com.tapsdk.antiaddictionui.widget.TapAuthorizationService;
import com.tapsdk.antiaddictionui.wrapper.TapAntiAddictionService;
import com.tapsdk.antiaddictionui.wrapper.TapAntiAddictionServiceImpl;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.bridge.BridgeCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The bundled TapTap anti-addiction bridge services, called as the TDS bridge / the kit's UI calls them. */
@RunWith(RobolectricTestRunner.class)
public class TapBridgeTest {
    private Activity activity;
    /**
     * JUnit builds a new test-class instance per test method, so each test gets a fresh bridge
     * object. Within a test its state carries across calls: the second test relies on the player
     * it stopped or logged out.
     */
    private final TapAntiAddictionService bridge = new TapAntiAddictionServiceImpl();
    /**
     * Raw event strings in arrival order. Tests index into this list, so event(1) in the second
     * test holds only if exactly one event came before it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void signInToTapTap() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapLoginHelper.init(activity, "tap_client");
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            public void onLoginSuccess(AccessToken token) { }
            public void onLoginCancel() { }
            public void onLoginError(AccountGlobalError error) { }
        });
        // The sign-in must complete before bridge.init, and before the tests read
        // TapLoginHelper.getCurrentProfile(), so the main looper is idled right after starting it.
        TapLoginHelper.startTapLogin(activity, "public_profile");
        idle();
        bridge.init(activity, "tap_client", true);
        bridge.setAntiAddictionCallback(events::add);
    }

    private static void idle() {
        // Runs the tasks currently due on Robolectric's main looper. Sign-in results and bridge
        // events posted there are seen only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the bridge hands the engine's callback for one call. */
    private static JSONObject answer(Consumer<BridgeCallback> call) throws Exception {
        String[] got = new String[1];
        // The answer is captured only if the bridge calls back before accept returns. No looper is
        // idled here, so an answer posted for later would leave got[0] null and the JSON parse
        // would fail.
        call.accept(r -> got[0] = r);
        return new JSONObject(got[0]);
    }

    private JSONObject event(int i) throws Exception {
        // Idles first so events the bridge posted to the main looper are in the list before it is
        // indexed.
        idle();
        return new JSONObject(events.get(i));
    }

    @Test
    public void bridgeStartsTapTapPlayerAndAnswersTheEngine() throws Exception {
        bridge.startupWithTapTap(activity, TapLoginHelper.getCurrentProfile().getUnionid());
        JSONObject passed = event(0);
        assertEquals(500, passed.getInt("code"));
        assertEquals(0, passed.getJSONObject("extras").length());

        // While the TapTap player is let in, a 600 pay check answers success 0 and status 1,
        // submitting succeeds, remaining time and age limit are both -1, and the token starts with
        // "aa_".
        JSONObject pay = answer(cb -> bridge.checkPayLimit(activity, 600, cb));
        assertEquals(0, pay.getInt("success"));
        assertEquals(1, pay.getInt("status"));
        assertEquals(0, answer(cb -> bridge.submitPayResult(600, cb)).getInt("success"));
        assertEquals(-1, answer(bridge::getCurrentUserRemainTime).getInt("remainTime"));
        assertTrue(answer(bridge::getCurrentToken).getString("token").startsWith("aa_"));
        assertEquals(0, answer(bridge::isStandalone).getInt("isStandalone"));
        assertEquals(-1, answer(bridge::getCurrentUserAgeLimit).getInt("ageLimit"));
    }

    @Test
    public void bridgeStartupFormsKeepTheirArgumentsAndStopsAndErrorsReachTheEngine() throws Exception {
        Profile tap = TapLoginHelper.getCurrentProfile();
        bridge.startup(activity, true, tap.getOpenid());          // useTapLogin, identifier
        assertEquals(500, event(0).getInt("code"));
        bridge.startup(activity, tap.getOpenid(), false);         // identifier, not a TapTap user
        JSONObject stop = event(1);                               // the same callback gets every event
        assertEquals(1001, stop.getInt("code"));
        assertFalse(stop.getJSONObject("extras").getString("description").isEmpty());

        // After the second startup form produced the 1001 event, engine calls answer as failures:
        // success -1 with a description but no status, remaining time 0, and no token field.
        JSONObject pay = answer(cb -> bridge.checkPayLimit(activity, 600, cb));
        assertEquals(-1, pay.getInt("success"));
        assertFalse(pay.has("status"));
        assertFalse(pay.getString("description").isEmpty());
        assertEquals(-1, answer(cb -> bridge.submitPayResult(600, cb)).getInt("success"));
        assertEquals(0, answer(bridge::getCurrentUserRemainTime).getInt("remainTime"));
        assertFalse(answer(bridge::getCurrentToken).has("token"));

        bridge.startupWithTapTap(activity, tap.getUnionid());
        // Lets the startup event arrive before logout. After the logout, pay checks must fail
        // again even though the player had been let in.
        idle();
        bridge.logout();
        assertEquals(-1, answer(cb -> bridge.checkPayLimit(activity, 600, cb)).getInt("success"));
    }

    /** Records which way TapAuthorizationService ended the flow. */
    private static final class Outcome implements TapAuthorizationService.TapAuthorizationCallback {
        final List<String> calls = new ArrayList<>();
        public void navigateToUnderReview() { calls.add("review"); }
        public void navigateToRealName() { calls.add("manual"); }
        public void onSuccess(IdentifyState s) { calls.add("success " + s.identifyState); }
        public void onCancel() { calls.add("cancel"); }
        public void onFail(Throwable t) { calls.add("fail"); }
    }

    private Outcome authorize(Activity in, String userIdentifier) throws InterruptedException {
        Outcome outcome = new Outcome();
        TapAuthorizationService.getInstance().authorizeFromTapTap(in, "tap_client", userIdentifier, outcome);
        // Up to 500 rounds of idling plus a 10 ms sleep, so at least about 5 s, stopping at the
        // first recorded call. An outcome that never comes returns an empty list instead of
        // failing here.
        for (int i = 0; i < 500 && outcome.calls.isEmpty(); i++) {  // answers come from a background thread via the main looper
            idle();
            Thread.sleep(10);
        }
        return outcome;
    }

    @Test
    public void tapAuthorizationVerifiesTheSignedInPlayerElseFallsBackToManualEntry() throws Exception {
        String unionid = TapLoginHelper.getCurrentProfile().getUnionid();
        assertEquals(List.of("success 0"), authorize(activity, unionid).calls);
        assertEquals(List.of("manual"), authorize(activity, "").calls);      // identify refused (4xx): manual entry, no failure

        TapLoginHelper.logout();
        assertEquals(List.of("manual"), authorize(activity, unionid).calls); // no TapTap sign-in
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());

        activity.finish();
        // This case therefore waits out all 500 rounds before asserting that no callback was
        // called.
        assertEquals(List.of(), authorize(activity, unionid).calls);         // a closing activity ends the flow silently
    }
}
