/*
 * Checks login-screen rules the full flow tests leave out: the phone number check before a code is
 * sent, the account form's button enabling, agreement links in the dialog and in
 * AgreementTextView, and DrawableTouchHelper's icon hit test. Screen tests drive the game with
 * play() and find views with shown(); widget tests build views against app() and watch their
 * listeners.
 */
package com.dalvadex.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dalvadex.common.ui.widget.AgreementTextView;
import com.dalvadex.common.util.DrawableTouchHelper;
import com.dalvadex.example.GameTest;
import com.dalvadex.login.common.listener.MessageListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The rules the login screens rest on, where no test of LoginScreensTest takes the path. */
public class LoginFormRulesTest extends GameTest {

    /** The view with that id name in the topmost window that shows one. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(String idName) {
        // Resolves the id by name in the app package at run time.
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        // WindowManagerGlobal keeps the root view of every added window in mViews, read here by
        // reflection; later entries were added later.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Walks from the last-added root so a dialog over the form wins, and skips views that are
        // not shown.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return (T) v;
        }
        // Fails the test at once rather than returning null to the caller.
        throw new AssertionError("no #" + idName + " on screen");
    }

    @Test
    public void phoneForm_numberFormatCheckedBeforeAnyCodeIsSent() throws Exception {
        play("tap login", "tap 其他方式登录", "tap dalvadex_ql_cb", "type dalvadex_et_phone 13912345678");
        // Eleven digits of a mobile number enable the login button.
        assertTrue(shown("dalvadex_btn_login").isClickable());
        play("type dalvadex_et_phone 1391234567");
        assertFalse("ten digits", shown("dalvadex_btn_login").isClickable());
        // eleven digits, but not a mobile number by the config's common.phone_regrex
        play("type dalvadex_et_phone 12912345678", "tap 获取验证码");
        // The regex is applied on the get-code tap: a toast, the form still shown and no SMS code
        // issued.
        assertTrue(lastScreen().contains("toast: \"请输入正确的手机号\""));
        assertTrue(lastScreen().contains("#dalvadex_et_phone"));
        assertNull(lastSmsCode());
    }

    @Test
    public void accountForm_loginButtonFollowsBothWatchers() throws Exception {
        play("tap login", "tap 其他方式登录", "tap 账号登录");
        TextView account = shown("dalvadex_view_edittext"), password = shown("dalvadex_view_pwd_edittext");
        View button = shown("dalvadex_btn_login");
        // The button needs an account of at least 3 characters and a trimmed password of at least
        // 6, and each field's watcher re-runs the whole check.
        account.setText("ab");
        password.setText("123456");
        assertFalse("account under 3 characters", button.isClickable());
        account.setText("abc");
        assertTrue("account watcher re-checks", button.isClickable());
        // " 12345 " is 7 characters but 5 once trimmed.
        password.setText(" 12345 ");
        assertFalse("password under 6 characters once trimmed", button.isClickable());
        password.setText("1234567");
        assertTrue("password watcher re-checks", button.isClickable());
    }

    @Test
    public void agreementDialog_linkOpensThePage() throws Exception {
        // The box is left unticked, so the guest tap opens the agreement dialog, whose link opens
        // the privacy page.
        play("tap login", "tap 其他方式登录", "tap 游客登录", "tap 《隐私政策》");
        assertTrue(lastScreen().contains("web #dh_web " + server.baseUrl() + "/protocol/privacy"));
    }

    @Test
    public void agreementText_linkTapReportsItsUrlAndLeavesTheBox() {
        AgreementTextView view = new AgreementTextView(app());
        List<String> opened = new ArrayList<>(), box = new ArrayList<>();
        view.setOnLinkClickedListener(opened::add);
        view.setMessageListener(new MessageListener() {
            @Override public void onSuccess(int code, String msg) { box.add("checked"); }
            @Override public void onFail(String msg) { box.add("unchecked"); }
        });
        // The anchors become clickable spans and their tags vanish from the shown text.
        view.setText("我已阅读并同意<a href=\"http://h/user\">《用户协议》</a>和<a href=\"http://h/privacy\">《隐私政策》</a>");
        TextView text = view.findViewById(app().getResources().getIdentifier("dalvadex_ql_tv_agreement", "id", app().getPackageName()));
        Spanned shownText = (Spanned) text.getText();
        assertEquals("我已阅读并同意《用户协议》和《隐私政策》", shownText.toString());

        int at = shownText.toString().indexOf("《隐私政策》");
        ClickableSpan[] link = shownText.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals("one handler per link", 1, link.length);
        // a tap on a link runs its span, then the same tap reaches the text view
        link[0].onClick(text);
        text.performClick();
        assertEquals(List.of("http://h/privacy"), opened);
        // The link tap ticks nothing and starts no activity; its URL only reaches the listener.
        assertFalse(view.isChecked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // a tap on the plain words ticks the box and tells the listener
        text.performClick();
        assertTrue(view.isChecked());
        assertEquals(List.of("checked"), box);
    }

    @Test
    public void fieldIconTaps_measuredFromTheFieldsOwnLeftEdge() {
        TextView field = new TextView(app());
        Drawable icon = new ColorDrawable();
        icon.setBounds(0, 0, 20, 20);
        field.setCompoundDrawables(icon, null, icon, null);
        // Touch x is relative to the view, not its parent: 10 lands on the 20 px left icon, 290 on
        // the right one (300 wide minus 20), and 150 on neither.
        field.layout(300, 0, 600, 40); // the field sits 300 px into its row
        List<String> hits = new ArrayList<>();
        new DrawableTouchHelper().bindTextView(field, new DrawableTouchHelper.OnDrawableClickListener() {
            @Override public void onLeft(View v, Drawable d) { hits.add("left"); }
            @Override public void onRight(View v, Drawable d) { hits.add("right"); }
        });
        // Each tap is a lone ACTION_UP at y 20.
        for (float x : new float[] {10, 150, 290}) field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 20, 0));
        assertEquals(List.of("left", "right"), hits);
    }
}
