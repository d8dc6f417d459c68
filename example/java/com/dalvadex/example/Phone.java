/*
 * Drives Android activities under Robolectric the way a person would use a phone. It keeps its own
 * stack of activity controllers; each text command (tap, type, back, link) acts on the topmost
 * visible window, then settle() runs the main looper until work stops and print() dumps that
 * window. settle() also launches activities the app asked to start and tears down finishing ones.
 * For a visible WebView it fetches the last loaded URL over HTTP itself, keeping parsed links and
 * text in a Page per WebView. Phone time advances with real time between commands; start must run
 * before run, since print and topRoot read the top of the stack.
 */
package com.dalvadex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the phone under Robolectric: starts the activities the code asks for, runs the main looper until
 * background requests have answered, stands in for the WebView's network side, reads one command a line
 * and prints the visible screen after each.
 */
final class Phone {
    /**
     * Printed at start and for any unknown command; list is accepted and only reprints the screen.
     */
    static final String HELP = "commands: tap <text|id> | type <id> <text> | back | link <n> | list | quit";
    /** Timers due within this much phone time run after each command (e.g. the welcome dialog's 2 s). */
    private static final long TIMER_BUDGET_MS = 3000, STEP_MS = 250;
    /**
     * Group 1 captures the href value in single or double quotes, group 2 the anchor body up to
     * the first closing tag. DOTALL lets a link span lines, and the lazy match keeps two links on
     * one line apart.
     */
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final PrintStream out;
    /**
     * The last element is the activity on top; only activities started through this class are
     * tracked.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Weak keys, so a WebView its activity has dropped is not kept alive by its Page.
     */
    private final Map<WebView, Page> pages = new WeakHashMap<>();
    /**
     * Number of toasts already printed; print() shows only those after it, so each toast appears
     * once.
     */
    private int toastsSeen;
    /** When the last command had settled: the phone's clock runs on by the time the user took since. */
    private long settledAt;

    /** What the phone's WebView got from the network for the URL the page shows. */
    static final class Page {
        /**
         * url is the address requested, not the one reached after redirects; each links entry is
         * {absolute url, link text}.
         */
        String url, text = "";
        final List<String[]> links = new ArrayList<>();
    }

    Phone(PrintStream out) {
        this.out = out;
    }

    void start(Class<? extends Activity> game) {
        // setup() takes the activity through create, start and resume; settle then lets its
        // startup work and due timers finish before the first screen.
        stack.add(Robolectric.buildActivity(game).setup());
        settle();
        print();
    }

    /** Reads commands until quit, end of input, or the game has closed. */
    void run(BufferedReader in) throws Exception {
        out.println(HELP);
        String line;
        // Ends when the stack empties (the game finished) or input runs out.
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            // At most three words, so a typed value keeps its inner spaces: "type name John Smith"
            // gives type, name, "John Smith".
            String[] w = line.split("\\s+", 3);
            String cmd = w[0].toLowerCase();
            if (cmd.equals("quit")) break;
            try {
                // tap takes the whole rest of the line, since a label may contain spaces; after
                // the split the command word is always followed by whitespace, so substring(4) is
                // safe.
                if (cmd.equals("tap") && w.length > 1) tap(line.substring(4).trim());
                else if (cmd.equals("type") && w.length > 1) type(w[1], w.length > 2 ? w[2] : "");
                else if (cmd.equals("back")) back();
                else if (cmd.equals("link") && w.length > 1) link(Integer.parseInt(w[1]));
                else if (!cmd.equals("list")) out.println(HELP);
                // Reached only when the command did not throw; after a crash the screen is printed
                // without settling.
                settle();
            } catch (Throwable t) {
                out.println("CRASH: " + t);
                t.printStackTrace(out);
            }
            print();
        }
        if (stack.isEmpty()) out.println("(the game has closed)");
    }

    /** Closes every activity, top first, as the phone does when the player leaves the game. */
    void close() {
        for (int i = stack.size() - 1; i >= 0; i--) stack.remove(i).pause().stop().destroy();
    }

    // ---------------------------------------------------------------- commands

    private void tap(String what) {
        List<View> views = visibleViews(topRoot());
        View hit = null;
        // Three passes of falling priority: exact id name, then exact shown text, then
        // case-insensitive substring of the text. Within a pass the first view in depth-first
        // order wins.
        for (View v : views) if (what.equals(idName(v))) { hit = v; break; }
        for (View v : views) if (hit == null && v instanceof TextView && what.equals(text((TextView) v))) hit = v;
        for (View v : views) if (hit == null && v instanceof TextView && text((TextView) v).toLowerCase().contains(what.toLowerCase())) hit = v;
        if (hit == null) { out.println("(nothing visible matches \"" + what + "\")"); return; }
        // A text with a clickable span covering the phrase handles the tap itself, and the view's
        // own click does not also run.
        if (hit instanceof TextView && clickSpan((TextView) hit, what)) return;
        // Walks up to the nearest ancestor that reacts, so tapping a label inside a clickable row
        // clicks the row.
        for (View v = hit; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A list row without its own click listener is clicked through its AdapterView, so
            // item listeners receive it; a row with a listener falls to the branch below.
            if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                // A disabled view is reported and not clicked, and the walk stops there instead of
                // trying a parent.
                if (!v.isEnabled()) out.println("(\"" + what + "\" is disabled)");
                else v.performClick();
                return;
            }
        }
        out.println("(\"" + what + "\" does not react to taps)");
    }

    /** A tap on the words of a link inside a text (agreement texts) runs that link's span. */
    private boolean clickSpan(TextView tv, String what) {
        // Only Spanned text holds spans; plain text returns false, so tap falls back to clicking
        // the view.
        if (!(tv.getText() instanceof Spanned)) return false;
        Spanned s = (Spanned) tv.getText();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            String words = s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
            // Case-sensitive match against the span's own words, unlike the substring pass in tap.
            if (words.contains(what)) {
                span.onClick(tv);
                return true;
            }
        }
        return false;
    }

    private void type(String id, String value) {
        for (View v : visibleViews(topRoot())) {
            if (v instanceof EditText && id.equals(idName(v))) {
                // Focus comes first, so code reacting to the text change sees the field focused.
                v.requestFocus();
                ((EditText) v).setText(value);
                return;
            }
        }
        out.println("(no visible field #" + id + ")");
    }

    private void back() {
        View root = topRoot();
        Dialog d = dialogOf(root);
        // A full key press is a down then an up. The receiver is the shown dialog, else the
        // activity when its own window is on top, else the popup's root view.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (d != null) d.dispatchKeyEvent(e);
            else if (root == top().getWindow().getDecorView()) top().dispatchKeyEvent(e);
            else root.dispatchKeyEvent(e);
        }
    }

    private void link(int n) throws Exception {
        WebView web = webView(topRoot());
        Page page = web == null ? null : pages.get(web);
        // n is 1-based, matching the numbers print() shows.
        if (page == null || n < 1 || n > page.links.size()) { out.println("(no link " + n + " on screen)"); return; }
        String url = page.links.get(n - 1)[0];
        // The page's client gets first say on the navigation; only if it declines is the URL
        // loaded, and loadPages fetches it on the next settle.
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(web, url)) return;
        web.loadUrl(url);
    }

    // ---------------------------------------------------------------- running the phone

    /** Runs the main looper, starts/finishes activities and loads web pages until nothing is left to do. */
    void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advances phone time by the real time since the last settle, so timers run as if the
        // player had waited; skipped on the first settle, while settledAt is 0.
        if (settledAt > 0) looper.idleFor(Duration.ofMillis(System.currentTimeMillis() - settledAt));
        // budget limits how far ahead timers are run; deadline caps the whole settle at 30 s of
        // real time.
        long budget = TIMER_BUDGET_MS, deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (System.currentTimeMillis() < deadline && !stack.isEmpty()) {
            boolean busy = false;
            if (!looper.isIdle()) { looper.idle(); busy = true; }
            // The non-short-circuit | makes both activity steps run on every pass.
            busy |= startActivities() | finishActivities();
            if (stack.isEmpty()) break;
            busy |= loadPages();
            // Any work or open HTTP request resets quiet; timers are considered only after 14 idle
            // waits of 20 ms in a row.
            if (busy || httpInFlight()) { quiet = 0; sleep(10); continue; }
            if (++quiet < 15) { sleep(20); continue; }
            // Nothing in flight: let the phone's clock run on to timers due soon, in steps, checking for new work after each.
            long due = looper.getNextScheduledTaskTime().toMillis();
            // A zero time means nothing is scheduled; a task further off than the remaining budget
            // is left for a later settle.
            if (due == 0 || due - SystemClock.uptimeMillis() > budget) break;
            // Steps of 250 ms let work a timer posts run before later timers. A timer 2 s ahead
            // runs on the eighth step, leaving a budget of 1000.
            looper.idleFor(Duration.ofMillis(STEP_MS));
            budget -= STEP_MS;
            // Makes the next idle pass go straight back to the clock check instead of waiting
            // through 14 more sleeps.
            quiet = 14;
            sleep(10);
        }
        settledAt = System.currentTimeMillis();
    }

    private boolean startActivities() {
        boolean started = false;
        Intent intent;
        // Drains every intent the app passed to startActivity; one without a component is only
        // reported.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started = true;
            if (intent.getComponent() == null) { out.println("(the phone has no app for " + intent + ")"); continue; }
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The covered activity is paused, not stopped; finishActivities resumes it when
                // the new top finishes.
                if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
                stack.add(Robolectric.buildActivity(cls, intent).setup());
            } catch (ClassNotFoundException e) {
                out.println("(no activity " + intent.getComponent().getClassName() + ")");
            }
        }
        return started;
    }

    private boolean finishActivities() {
        boolean changed = false;
        // Walks from the top down, so removing an entry does not shift those still to check.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // Only the top is still resumed and needs pause; covered ones were paused when they
            // were covered.
            if (wasTop) c.pause();
            c.stop().destroy();
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
            changed = true;
        }
        return changed;
    }

    /** The WebView on screen shows a new address: fetch it like the phone's browser engine would. */
    private boolean loadPages() {
        WebView web = webView(topRoot());
        if (web == null) return false;
        String url = shadowOf(web).getLastLoadedUrl();
        Page old = pages.get(web);
        // Skips missing, script and already fetched addresses. The Page is stored before the
        // fetch, so a failed load is not retried on later passes.
        if (url == null || url.startsWith("javascript:") || (old != null && url.equals(old.url))) return false;
        Page page = new Page();
        page.url = url;
        pages.put(web, page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A plain client is used when none is set, so the callbacks below always have a receiver.
        if (client == null) client = new WebViewClient();
        client.onPageStarted(web, url, null);
        try {
            String target = url;
            // Only http and https addresses are fetched, with at most five requests. If every one
            // redirects, no body is parsed.
            for (int hops = 0; target.startsWith("http") && hops < 5; hops++) {
                HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
                // Redirects are followed by hand, so each hop is offered to
                // shouldOverrideUrlLoading.
                con.setInstanceFollowRedirects(false);
                Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
                // The extra headers passed with the last loadUrl go on every hop.
                if (headers != null) headers.forEach(con::setRequestProperty);
                String location = con.getHeaderField("Location");
                if (con.getResponseCode() / 100 == 3 && location != null) {
                    target = new URL(new URL(target), location).toString();
                    // When the client takes over, the fetch stops without onPageFinished.
                    if (client.shouldOverrideUrlLoading(web, target)) return true;
                    continue;
                }
                // For a 4xx or 5xx status the error body is shown, and it may be null.
                InputStream body = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
                parse(page, new URL(target), body == null ? "" : readAll(body));
                break;
            }
            client.onPageFinished(web, url);
            // The page's script runs by loadUrl("javascript:..."): on a device the WebView's address stays the page's.
            if (String.valueOf(web.getUrl()).startsWith("javascript:")) ReflectionHelpers.setField(shadowOf(web), "originalUrl", url);
        } catch (Exception e) {
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, String.valueOf(e), url);
        }
        // Returns true even after an error, so settle counts the pass as work.
        return true;
    }

    private static void parse(Page page, URL base, String html) throws Exception {
        Matcher m = LINK.matcher(html);
        while (m.find()) {
            String href = entities(m.group(1));
            // Hrefs resolve against the address reached after redirects; javascript: hrefs are
            // kept as they are.
            String url = href.startsWith("javascript:") ? href : new URL(base, href).toString();
            page.links.add(new String[] {url, plain(m.group(2))});
        }
        // Script, style and head blocks are removed with their content before tags are stripped.
        // The backreference \1 closes the block on the same tag name.
        page.text = plain(html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", " "));
    }

    private static String plain(String html) {
        // Tags become spaces, so adjacent words stay apart; then whitespace runs collapse to one
        // space.
        return entities(html.replaceAll("(?s)<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
    }

    private static String entities(String s) {
        // &amp; is decoded last, so &amp;lt; becomes &lt; and not <.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /** True while some thread waits on an HTTP answer (the SDK's requests run on background threads). */
    private static boolean httpInFlight() {
        // Any other thread with a frame in the JDK's HTTP protocol classes counts as waiting; the
        // calling thread is skipped.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue())
                if (f.getClassName().startsWith("sun.net.www.protocol.http.")) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- the screen

    void print() {
        // Prints nothing once every activity has closed.
        if (stack.isEmpty()) return;
        View root = topRoot();
        Dialog d = dialogOf(root);
        // Names the top activity, then the dialog when the window on top belongs to one, or popup
        // for any other window that is not the activity's.
        out.println("== " + top().getClass().getSimpleName()
                + (d != null ? " / dialog " + d.getClass().getSimpleName() : root != top().getWindow().getDecorView() ? " / popup" : ""));
        for (View v : visibleViews(root)) {
            String id = idName(v) == null ? "" : " #" + idName(v);
            boolean clickable = v.isClickable() || v.hasOnClickListeners();
            // Branches run from the most to the least specific type, since EditText,
            // CompoundButton and Button are all TextViews; a view prints only under the first
            // match.
            if (v instanceof WebView) {
                // A WebView is shown from its fetched Page, because collect never enters its
                // children; before any fetch only the last loaded URL appears.
                Page p = pages.get(v);
                out.println("  web" + id + " " + (p == null ? shadowOf((WebView) v).getLastLoadedUrl() : p.url));
                if (p == null) continue;
                // Page text is cut at 400 characters and link addresses at 100.
                if (!p.text.isEmpty()) out.println("    | " + cut(p.text, 400));
                for (int i = 0; i < p.links.size(); i++)
                    out.println("    link " + (i + 1) + ": \"" + p.links.get(i)[1] + "\" " + cut(p.links.get(i)[0], 100));
            } else if (v instanceof EditText) {
                EditText e = (EditText) v;
                out.println("  edit" + id + " = \"" + text(e) + "\""
                        + (e.getHint() != null ? "  (hint \"" + e.getHint() + "\")" : ""));
            } else if (v instanceof CompoundButton) {
                out.println("  check [" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] \"" + text((TextView) v) + "\"" + id);
            } else if (v instanceof Button) {
                out.println("  button \"" + text((TextView) v) + "\"" + id + (v.isEnabled() ? "" : " (disabled)"));
            } else if (v instanceof TextView && !text((TextView) v).isEmpty()) {
                // Plain texts appear only when non-empty, and are marked tap when they react;
                // other views appear only if clickable and named by an id.
                out.println("  " + (clickable ? "tap " : "") + "\"" + text((TextView) v) + "\"" + id);
            } else if (clickable && !id.isEmpty()) {
                out.println("  tap" + id);
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast text is read from its shadow's field by reflection.
            String t = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            out.println("  toast: \"" + t + "\"");
        }
    }

    private Activity top() {
        // Needs a non-empty stack; every caller runs only while activities remain.
        return stack.get(stack.size() - 1).get();
    }

    /** The window the user sees: the last one added that is showing and is not the window of a covered activity. */
    private View topRoot() {
        // The window manager's private list of root views, read by reflection; later entries were
        // added later, so the scan runs from the end.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View r = roots.get(i);
            if (r.getVisibility() != View.VISIBLE || !r.isAttachedToWindow()) continue;
            boolean covered = false;
            for (ActivityController<? extends Activity> c : stack)
                if (c.get() != top() && c.get().getWindow().peekDecorView() == r) covered = true;
            // An activity's window lies below its dialogs, also those shown before it was first drawn (in onCreate).
            if (r == top().getWindow().peekDecorView() && ownDialogBefore(roots, i)) continue;
            Dialog d = dialogOf(r);
            // A dialog's window is taken only while the dialog shows; a root that belongs to no
            // shown dialog, such as a popup, is taken as it is.
            if (!covered && (d == null || d.isShowing())) return r;
        }
        // When no window qualifies, the top activity's decor view is used.
        return top().getWindow().getDecorView();
    }

    /**
     * Looks for a showing dialog added before the activity's window whose context, unwrapped down
     * to the first Activity, is the top activity.
     */
    private boolean ownDialogBefore(List<View> roots, int end) {
        for (int j = 0; j < end; j++) {
            Dialog d = dialogOf(roots.get(j));
            Context c = d == null ? null : d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d != null && d.isShowing() && c == top()) return true;
        }
        return false;
    }

    /**
     * peekDecorView does not create a decor, so dialogs that never built one match nothing.
     */
    private static Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) return d;
        return null;
    }

    private static WebView webView(View root) {
        for (View v : visibleViews(root)) if (v instanceof WebView) return (WebView) v;
        return null;
    }

    private static List<View> visibleViews(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(View v, List<View> all) {
        // An invisible or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        all.add(v);
        // WebView children are skipped; their page content comes from loadPages.
        if (v instanceof ViewGroup && !(v instanceof WebView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
    }

    private static String idName(View v) {
        // A view with no id, or with an id missing from the resources, gives null.
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(TextView v) {
        // Line breaks become " / ", so a multi-line text prints on one line; tap compares against
        // this same form.
        return v.getText() == null ? "" : v.getText().toString().replace("\n", " / ").trim();
    }

    private static String cut(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n) + " ...";
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The body is decoded as UTF-8 whatever charset the server declared.
        in.transferTo(b);
        in.close();
        return b.toString(StandardCharsets.UTF_8);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again rather than dropped, and the wait ends early.
            Thread.currentThread().interrupt();
        }
    }
}
