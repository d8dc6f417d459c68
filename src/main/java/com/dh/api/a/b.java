/*
 * A dialog fragment that hosts a WebView pay page and reports a single outcome through
 * IDHSDKCallback with request code 2. d stores the pay URL in the fragment arguments, and
 * onCreateView loads it. Each navigation the page starts passes through handleUrl, which ends the
 * pay when the query's mod value matches. The close button and onCancel report a cancel. All
 * outcomes go through answer, whose answered flag lets only the first one through.
 */
package com.dh.api.a;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.common.util.ResourceLookup;
import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web pay dialog: shows a pay page and reports how it ended, once, as
 * onDALVADEXResult(2, resultCode, resultJson):
 * the page going to a URL with mod=callbackgame gives 100 and {"result":"success", ...the URL's query},
 * mod=payfail gives 101 and {"result":"fail", ...}, closing the dialog gives 102 and {"result":"cancel"}.
 */
public class b extends BaseDialogFragment {
    /**
     * Values passed as resultCode; the request code is fixed at 2 inside answer.
     */
    public static final int RESULT_DONE = 100;
    public static final int RESULT_FAIL = 101;
    public static final int RESULT_CANCEL = 102;

    /**
     * Key under which d stores the pay URL and onCreateView reads it back.
     */
    private static final String ARG_URL = "url";

    private IDHSDKCallback payCallback;
    /**
     * Set by the first answer call. A later close or back press after a success or fail is then
     * ignored, so the game never gets two results.
     */
    private boolean answered;

    /**
     * Passing the URL in the arguments Bundle rather than a constructor parameter keeps it across
     * fragment recreation.
     */
    public static b d(String url) {
        b dialog = new b();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Must be set before the page reaches a result URL. Without it, answer only logs the result
     * and dismisses the dialog itself.
     */
    public void setDALVADEXCallback(IDHSDKCallback callback) {
        this.payCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceLookup.getLayout("dh_web_dialog", mActivity), container, false);
        WebView webView = (WebView) view.findViewById(ResourceLookup.getId("dh_web", mActivity));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL; false lets the page
                // navigate normally.
                return handleUrl(url);
            }
        });
        view.findViewById(ResourceLookup.getId("dh_web_close", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the cancel before dismissing. If a result was already reported, answer
                // does nothing, but the dialog still closes.
                answer(RESULT_CANCEL, resultJson("cancel", null));
                dismissAllowingStateLoss();
            }
        });
        // With no arguments or no url, the WebView stays blank and nothing is reported until the
        // dialog is closed.
        String url = getArguments() == null ? null : getArguments().getString(ARG_URL);
        Log.d("web pay url: " + url);
        if (url != null) {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answer(RESULT_CANCEL, resultJson("cancel", null));
    }

    /**
     * True when the URL ended the pay (the dialog does not load it).
     */
    private boolean handleUrl(String url) {
        Log.d("web pay page: " + url);
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: would make getQueryParameter throw, so they are handed to
        // the WebView untouched.
        if (!uri.isHierarchical()) {
            return false;
        }
        String mod = uri.getQueryParameter("mod");
        if ("callbackgame".equals(mod)) {
            answer(RESULT_DONE, resultJson("success", uri));
            return true;
        }
        if ("payfail".equals(mod)) {
            answer(RESULT_FAIL, resultJson("fail", uri));
            return true;
        }
        return false;
    }

    private void answer(int resultCode, String json) {
        if (answered) {
            return;
        }
        answered = true;
        Log.d("web pay result " + resultCode + " " + json);
        // Only the no-callback branch dismisses here; with a callback, a success or fail leaves
        // the dialog open.
        if (payCallback != null) {
            payCallback.onDALVADEXResult(2, resultCode, json);
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Copies every query parameter except mod as text, taking the first value for repeated names.
     * "result" is put last, so a query parameter of that name is overwritten. On a JSONException,
     * the partly filled object is still returned.
     */
    private static String resultJson(String result, Uri uri) {
        JSONObject json = new JSONObject();
        try {
            if (uri != null) {
                for (String name : uri.getQueryParameterNames()) {
                    if (!"mod".equals(name)) {
                        json.put(name, uri.getQueryParameter(name));
                    }
                }
            }
            json.put("result", result);
        } catch (JSONException e) {
            Log.e("web pay result json: " + e);
        }
        return json.toString();
    }
}
