/*
 * Runs an Android activity with a scrolling column of buttons, each making one SDK call on the
 * instance that sdk() returns, and appends every listener and callback result to a text view
 * through show(). onCreate builds the screen first, so results exists before any SDK call. It then
 * runs, in this order, the SDK init, the platform init, callback registration and the SDK's own
 * onCreate. Each lifecycle override forwards to the SDK after the superclass call, except
 * onBackPressed, which forwards first. loginData is the only state the callbacks share: the login
 * listener writes it and samplePayInfo reads it.
 */
package com.dalvadex.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvadex.DHSDKAPI;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.pay.entities.PayCallBackInfo;
import com.dalvadex.pay.entities.PayInfo;
import com.dalvadex.pay.listening.PayListening;
import com.dalvadex.sdk.IDHSDKPlatform;
import com.dh.platform.DHPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The example game: does the host's part (starts the maker's platform, inits the SDK, forwards the
 * lifecycle) and has one button per public call of IDHSDKPlatform. Every result goes to the screen
 * and to standard output.
 */
public class ExampleGameActivity extends Activity {
    /** The application id the manifest names (meta-data dh_appId); pay needs it above 0. */
    private static final int APP_ID = 1001;

    /**
     * Assigned in onCreate before any SDK call is made; show() appends to it.
     */
    private TextView results;
    /** The datum of the last login success: pay takes the account id and token from it. */
    private String loginData = "{}";

    /**
     * Every login outcome is shown on screen; a success also stores its result string for the next
     * pay.
     */
    private final LoginListener loginListener = new LoginListener() {
        @Override
        public void onLoginSuccess(String loginResult) {
            // Stored raw. samplePayInfo parses it as JSON only when pay is tapped, so a result
            // that is not JSON surfaces then, as an error line.
            loginData = loginResult;
            show("login onLoginSuccess " + loginResult);
        }

        @Override
        public void onLogoutSuccess() {
            show("login onLogoutSuccess");
        }

        @Override
        public void onLoginCancel() {
            show("login onLoginCancel");
        }

        @Override
        public void onLoginFail(String errorMsg) {
            show("login onLoginFail " + errorMsg);
        }
    };

    private final LinkListener linkListener = new LinkListener() {
        @Override
        public void onCancel() {
            show("link onCancel");
        }

        @Override
        public void onSuccess(String username) {
            show("link onSuccess " + username);
        }

        @Override
        public void onFail(String msg) {
            show("link onFail " + msg);
        }
    };

    private final PayListening payListener = new PayListening() {
        @Override
        public void OnSuccess(PayCallBackInfo result) {
            show("pay OnSuccess " + result.getCallBackType() + " " + result.getResult());
        }

        @Override
        public void OnFailure(int errorCode, String errMsg) {
            show("pay OnFailure " + errorCode + " " + errMsg);
        }
    };

    /**
     * Looked up on every call rather than kept in a field, so each button and lifecycle hook goes
     * through DHSDKAPI.getInstance().
     */
    private static IDHSDKPlatform sdk() {
        return DHSDKAPI.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        setTitle("Example game (SDK " + DHSDKAPI.VER + ")");
        button(page, "login", v -> sdk().login(this, loginListener));
        // The overloads taking a name pass no listener from this activity, unlike login and link
        // with their listeners.
        button(page, "login(name)", v -> sdk().login(this, "player1"));
        // samplePayInfo runs at tap time, so the order carries whatever login result was stored
        // last; before any login both account id and token are empty.
        button(page, "pay", v -> sdk().pay(this, payListener, samplePayInfo()));
        button(page, "link", v -> sdk().link(this, linkListener));
        button(page, "link(name)", v -> sdk().link(this, "player1"));
        button(page, "logout", v -> sdk().logout(this));
        button(page, "exit", v -> sdk().exit(this));
        button(page, "realNameAuth", v -> sdk().realNameAuth(this));
        button(page, "checkRealName", v -> sdk().checkRealName(this));
        button(page, "queryLinkedInfo", v -> sdk().queryLinkedInfo(this));
        // The role fields are sent as a literal JSON string, here server 1 and role r1, the same
        // values samplePayInfo uses.
        button(page, "setGameUserInfo", v -> sdk().setGameUserInfo(this, "enterServer",
                "{\"serverId\":\"1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"1\"}"));
        // Created after the buttons, so it sits below them in the column.
        results = new TextView(this);
        results.setText("results:");
        page.addView(results);
        // The whole column scrolls, so the results text can grow past the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);

        sdk().init(this);
        // The maker's platform host: loads its plug-ins and runs the framework init (InitManager observers),
        // after sdk().init has loaded the settings (server URLs) the observers use.
        DHPlatform.getInstance().init(this);
        // Registered after both inits and before sdk().onCreate, so results raised while the SDK
        // handles onCreate can reach the screen.
        sdk().setDALVADEXCallback((requestCode, resultCode, data) ->
                show("callback onDALVADEXResult " + requestCode + " " + resultCode + " " + data));
        sdk().onCreate(this);
    }

    /**
     * Builds a fixed order for product gems60 at price 600, taking account id and token from the
     * last login result. If that result does not parse, the error is shown and the order is still
     * returned without them.
     */
    private PayInfo samplePayInfo() {
        PayInfo payInfo = new PayInfo();
        payInfo.setAppId(APP_ID);
        try {
            JSONObject login = new JSONObject(loginData);
            // optString gives "" for a missing key, so the initial "{}" yields empty account id
            // and token.
            payInfo.setAccountId(login.optString("accountid"));
            payInfo.setToken(login.optString("token"));
        } catch (JSONException e) {
            show("pay: login data is not JSON: " + loginData);
        }
        payInfo.setServerId("1");
        payInfo.setRoleId("r1");
        payInfo.setRoleName("Hero");
        payInfo.setProductId("gems60");
        payInfo.setProductName("60 gems");
        payInfo.setPrice(600);
        // Taken from the wall clock in milliseconds, so taps at different milliseconds get
        // different order ids.
        payInfo.setCpOrderId("cp" + System.currentTimeMillis());
        payInfo.setMemo("example");
        return payInfo;
    }

    /**
     * Buttons are added in call order, so the screen order follows onCreate.
     */
    private void button(LinearLayout page, String text, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(onClick);
        page.addView(b);
    }

    private void show(String line) {
        results.append("\n" + line);
        // The RESULT prefix marks these lines in the console, where the screen dump of the harness
        // is also printed.
        System.out.println("RESULT " + line);
    }

    /**
     * Each lifecycle hook calls super first, then hands the same event to the SDK with this
     * activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sdk().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdk().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on, whatever request code it carries.
        sdk().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdk().onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The SDK sees the press before super.onBackPressed, which finishes the activity by
        // default, so it acts while the activity is still running.
        sdk().onBackPressed(this);
        super.onBackPressed();
    }
}
