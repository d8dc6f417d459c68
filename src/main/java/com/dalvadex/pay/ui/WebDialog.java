/*
 * Hosts a WebView inside a full-screen dialog built by initDialog, which wires the error page,
 * close and back buttons, key handling and a JavaScript bridge registered as CDLAndroid. Pages
 * load through the String constructors, through loadUrlWithParams with device headers, or through
 * postUrl. The optional UrlInterceptor is checked both before navigation and when a page starts,
 * and a matching URL is stopped. A failed load saves its URL in reloadUrl, which the reload button
 * reuses. The optional UrlCloseMatcher gates dismissSafely on the current page URL. The static
 * helpers resolve resource ids by name and are also used by other dialogs.
 */
package com.dalvadex.pay.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dalvadex.common.util.WebJsBridge;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class WebDialog {

    /**
     * Shown in onPageStarted and hidden in onPageFinished, so it is visible only while a page
     * loads.
     */
    ProgressBar mPb;
    WebView mWebView;
    /**
     * Created only by initDialog; the no-argument constructor leaves it and mWebView null, which
     * is why the show and dismiss methods check for null.
     */
    private Dialog dialog;
    /**
     * Swapped with mWebView so that only one of the two is visible at a time.
     */
    private View errorView;
    /**
     * 关闭支付页面的webView匹配器
     */
    private UrlCloseMatcher closeMatcher;
    private boolean hasHead;
    /**
     * Resource type names passed as defType to getIdentifier by findResourceId.
     */
    private static final String RES_ID = "id";
    private static final String RES_LAYOUT = "layout";
    private static final String RES_STYLE = "style";
    private static final String RES_DRAWABLE = "drawable";
    private static final String RES_STRING = "string";
    /**
     * Holds the last URL given to a constructor or to loadUrlWithParams; it is assigned even when
     * loadUrlWithParams then throws.
     */
    private String webUrl;
    /**
     * 出错后需要重新加载的地址
     */
    String reloadUrl;
    /**
     * Full-screen theme used by the constructors that take no theme argument.
     */
    private int defaultTheme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
    /**
     * May be null, in which case no URL is intercepted.
     */
    UrlInterceptor interceptor;
    Context mContext;

    private WebDialog(Context context, UrlInterceptor interceptor) {
        this.mContext = context;
        this.interceptor = interceptor;
        initDialog(defaultTheme);
    }

    /**
     * The load must follow initDialog, because mWebView is only assigned there.
     */
    private WebDialog(Context context, String webUrl) {
        this.mContext = context;
        this.webUrl = webUrl;
        initDialog(defaultTheme);
        mWebView.loadUrl(this.webUrl);
    }

    private WebDialog(Context context, UrlInterceptor interceptor, boolean isHasHead) {
        this.mContext = context;
        this.interceptor = interceptor;
        initDialog(defaultTheme);
        showHeadBar(isHasHead);
    }

    private WebDialog(Context context, String webUrl, UrlInterceptor interceptor, int theme) {
        this.mContext = context;
        this.webUrl = webUrl;
        this.interceptor = interceptor;
        initDialog(theme);
        mWebView.loadUrl(this.webUrl);
    }

    public WebDialog(Context context, UrlInterceptor interceptor, int theme, boolean isHasHead) {
        this.mContext = context;
        this.interceptor = interceptor;
        initDialog(theme);
        showHeadBar(true);
    }

    /**
     * Builds nothing, so only the static resource helpers do real work; loadUrlWithParams and
     * postUrl throw, and showDialog does nothing.
     */
    public WebDialog() {
    }

    /**
     * 设置是否显示标题栏
     *
     * @param isHasHead true-显示标题栏
     */
    private void showHeadBar(boolean isHasHead) {
        // Only makes the bar visible; passing false leaves the bar with whatever visibility the
        // layout gives it.
        if (isHasHead) {
            dialog.findViewById(getId("layout_top", mContext)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示错误页面
     *
     * @param flag true-显示错误页面，false-显示webView
     */
    private void showErrorPage(boolean flag) {
        errorView.setVisibility(flag ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(flag ? View.GONE : View.VISIBLE);
        Log.d("shouldShowErrorPage:" + flag);
    }

    /**
     * 重新加载页面
     *
     * @param webView 新网页载体
     * @param url 需要重新加载的地址
     */
    private void reloadPage(WebView webView, String url) {
        Log.d("reloadUrl:" + url);
        webView.loadUrl(url);
    }

    private void initDialog(int theme) {
        dialog = new Dialog(mContext, theme);
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayout("dalvadex_pay_dialog_pay_webview", mContext));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 全屏
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);

        // These lookups search the content view set above, so they must come after setContentView.
        mPb = (ProgressBar) dialog.findViewById(getId("pb_loading", mContext));
        errorView = dialog.findViewById(getId("nodata_view", mContext));

        TextView tv_reload = (TextView) errorView.findViewById(getId("reload_btn", mContext));
        tv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // When there is no network, a toast is shown and the error page stays up; a null
                // context skips this check.
                if (null != mContext && !DHDeviceUtils.isNetConnected(mContext)) {
                    DHUIHelper.ShowToast(mContext, "当前状态为无网络状态，请检查网络设置");
                    return;
                }
                Log.d("reloadUrl:" + reloadUrl);
                // The error page is hidden before loading so the progress bar and page become
                // visible; reloadUrl is the URL saved by onReceivedError.
                showErrorPage(false);
                mWebView.loadUrl(reloadUrl);
            }
        });

        TextView tv_close = (TextView) errorView.findViewById(getId("close_btn", mContext));
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Goes through dismissSafely, so a close matcher can still keep the dialog open.
                dismissSafely();
            }
        });

        mWebView = (WebView) dialog.findViewById(getId("webview", mContext));
        mWebView.requestFocus();
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings webSettings = mWebView.getSettings();
        // Turns off password saving in the WebView.
        webSettings.setSavePassword(false);
        // Honors the page's viewport meta tag so pages lay out at their intended width.
        webSettings.setUseWideViewPort(true);
        // 启用JS
        webSettings.setJavaScriptEnabled(true);
        // 支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // 禁用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 禁止访问文件
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Removes JavaScript interfaces under these names so pages cannot reach objects registered
        // with them.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        // 设置 Client 以控制在当前WebView内打开新连接
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onReceivedError(WebView view,
                                              int errorCode,
                                              String description,
                                              String failingUrl) {
                // Handles the legacy error callback that reports an int code; it saves failingUrl
                // for the reload button and swaps to the error page the same way as
                // showErrorPage(true).
                final String result =
                        "errorCode:" + errorCode + ", desc:" + description + ", failingUrl:" + failingUrl;
                reloadUrl = failingUrl;
                errorView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                Log.d("shouldShowErrorPage:" + true);
                Log.d("onReceiveError: " + result);
            }

            @Override
            public final void onReceivedSslError(WebView view, SslErrorHandler handler,
                                                 SslError error) {
                Log.d("onReceiveSSLError: " + error);
                // Every SSL error aborts the load; this code shows no error page in that case.
                handler.cancel();
            }

            // 由拦截器决定是否拦截该地址
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("dh url:" + url);
                // Returning false lets the WebView load the URL itself, and returning true means
                // it skips the URL.
                if (url == null || interceptor == null) {
                    return false;
                }
                return interceptor.shouldIntercept(url);
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v("onPageStarted --->>> " + url);
                // Checks again here because loads started with loadUrl do not go through
                // shouldOverrideUrlLoading. A matched URL stops loading and returns before the
                // progress bar is shown.
                if (url != null && interceptor != null && interceptor.shouldIntercept(url)) {
                    view.stopLoading();
                    return;
                }

                super.onPageStarted(view, url, favicon);
                mPb.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v("onPageFinished --->>> " + url);

                // 捕捉js异常
                String str = "var logcatch = document.createElement(\"script\");";
                // The script sets window.onerror to forward each uncaught error to the bridge as
                // exec("jsError", ...), but only when the CDLAndroid object exists on the page.
                str += "window.onerror = function(message, source, lineno, colno, error) {";
                str += "if(window.CDLAndroid != undefined){";
                str += "window.CDLAndroid.exec(\"jsError\",message+source+lineno+colno+error);";
                str += "}";
                str += "};";
                str += "document.body.appendChild(logcatch);";
                // Runs as a javascript: URL after every finished page, so each page loaded in the
                // WebView gets the handler.
                mWebView.loadUrl("javascript:" + str);

                mPb.setVisibility(View.GONE);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Logs each console message with its line number and source, then returns the
                // default result.
                Log.d("onConsoleMessage, msg:" +
                        consoleMessage.message() +
                        ", lineNumber: " +
                        consoleMessage.lineNumber() +
                        ", sourceId: " +
                        consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // 拦截所有按键
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key, including Back, so the dialog can only be
                // closed through its buttons or code.
                return true;
            }
        });

        dialog.findViewById(getId("img_close", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // History is cleared before the dismiss attempt, so it is cleared even when a
                // close matcher keeps the dialog open.
                tryClearHistory();
                dismissSafely();
            }
        });

        dialog.findViewById(getId("img_goback", mContext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Back walks the WebView history first; on the first page it acts like the close
                // button.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    tryClearHistory();
                    dismissSafely();
                }
            }
        });

        WebJsBridge jsBridge = new WebJsBridge(mContext);
        // Registered under the same name that the injected error handler checks for, so page
        // errors reach this bridge.
        bindJavascriptInterface(jsBridge, "CDLAndroid");
    }

    private void addJavascriptInterface(Object object, String name) {
        if (mWebView != null) {
            mWebView.addJavascriptInterface(object, name);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
    }

    private Dialog getDialog() {
        return dialog;
    }


    /**
     * 加载地址
     *
     * @param webUrl web地址链接
     * @throws Exception webView 为空时
     */
    public final void loadUrlWithParams(String webUrl) throws Exception {
        this.webUrl = webUrl;
        // The check comes after webUrl is stored, so a null WebView still records the URL before
        // the exception.
        if(mWebView == null){
            throw new Exception("webView is null");
        }else{
            // These headers go only with this one load request and not with later navigations.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("from_ch", CacheManager.getString("dh_channelId"));
            headers.put("device_id", DHDeviceUtils.getDeviceMD5(mContext));
            headers.put("device_brand", DHDeviceUtils.GetBrand());
            // A null IMEI is sent as an empty string; the getter is called a second time when it
            // is not null.
            headers.put("imei", DHDeviceUtils.GetPhoneIEMI(mContext) == null ? "" : DHDeviceUtils.GetPhoneIEMI(mContext));
            headers.put("network_type", DHDeviceUtils.GetNetTypeName(mContext));
            headers.put("network_operators", DHDeviceUtils.GetPhoneIESI(mContext));
            headers.put("device_model", DHDeviceUtils.GetPhoneModelName());
            headers.put("system_version", DHDeviceUtils.GetSystemVersionRelsase());
            headers.put("system_type", "android");
            // Gets a new value from getStringRandom(32) on each call, so each load carries its own
            // session_id.
            headers.put("session_id", DHDeviceUtils.getStringRandom(32));
            headers.put("shumei_deviceid", CacheManager.getString("shumei_deviceid"));
            headers.put("package_name", mContext.getPackageName());
            mWebView.loadUrl(webUrl, headers);
        }
    }

    /**
     * postUrl
     *
     * @param url 地址
     * @param params 请求参数
     * @throws Exception webView 为空时
     */
    public final void postUrl(String url, PayParams params) throws Exception {
        if(mWebView == null){
            throw new Exception("webView is null");
        }else{
            // Sends the parameter string as the POST body after converting it to bytes with
            // EncodingUtils; it throws when there is no WebView.
            mWebView.postUrl(url, EncodingUtils.getBytes(params.getParamString(), "base64"));
        }
    }

    /**
     * 设置关闭监听器
     *
     * @param closeListener {@link UrlCloseMatcher}
     */
    public final void setCloseListener(UrlCloseMatcher closeListener) {
        // Replaces any earlier matcher; setting null brings back dismissal without a URL check.
        this.closeMatcher = closeListener;
    }

    private void bindJavascriptInterface(Object object, String name) {
        if (mWebView != null) {
            mWebView.addJavascriptInterface(object, name);
        }
    }

    /**
     * 清除历史
     */
    public final void tryClearHistory() {
        // Clears only the back stack, so canGoBack turns false afterwards.
        if (mWebView != null) {
            mWebView.clearHistory();
        }else{
            Log.d("tryClearHistory","webView is null");
        }
    }

    /**
     * 关闭对话框；设置了关闭匹配器时仅在当前地址匹配时关闭
     */
    public final void dismissSafely() {
        if (dialog != null && dialog.isShowing()) {
            // With a matcher set, the dialog closes only if it accepts the current URL. If the
            // matcher rejects the page, the close and back buttons leave the dialog open.
            if (closeMatcher != null && closeMatcher.matches(mWebView.getUrl())) {
                dialog.dismiss();
            }
            else if (closeMatcher == null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * 关闭对话框并销毁webView
     */
    public final void destroyDialog() {
        if (dialog != null && dialog.isShowing()) {
            // Dismisses without consulting the close matcher, unlike dismissSafely.
            dialog.dismiss();
        }
        if (mWebView != null) {
            // After destroy the WebView must not be used again, so this instance cannot load any
            // further pages.
            mWebView.destroy();
        }
    }

    /**
     * 显示对话框
     */
    public final void showDialog() {
        // Does nothing when the dialog was never built or is already visible.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Looks up the name in the given context's own package and returns 0 when no resource has that
     * name.
     */
    public static int getId(String name, Context activity) {
        return findResourceId(name, RES_ID, activity);
    }

    public static int getLayout(String name, Context activity) {
        return findResourceId(name, RES_LAYOUT, activity);
    }

    public static int getStyle(String name, Context activity) {
        return findResourceId(name, RES_STYLE, activity);
    }

    public static int getDrawable(String name, Context activity) {
        return findResourceId(name, RES_DRAWABLE, activity);
    }

    private static int getStringId(String name, Context activity) {
        return findResourceId(name, RES_STRING, activity);
    }

    public static String getString(String name, Context activity) {
        // A name that cannot be found gives id 0, and getString then throws
        // Resources.NotFoundException.
        return activity.getResources().getString(getStringId(name, activity));
    }

    private static int findResourceId(String name, String defType, Context activity) {
        int id = 0;
        // Repeats getIdentifier while the result is still 0, at most three times; an unknown name
        // makes three lookups and returns 0.
        for (int i = 0; id == 0 && i < 3; ++i) {
            id = activity.getResources().getIdentifier(name, defType, activity.getPackageName());
        }

        return id;
    }
}
