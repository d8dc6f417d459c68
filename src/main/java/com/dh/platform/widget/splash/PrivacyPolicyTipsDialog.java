/*
 * A dialog fragment that loads one URL into a WebView and closes when its close button is pressed.
 * newInstance passes the URL through the fragment arguments, and onCreateView reads it back from
 * them.
 */
package com.dh.platform.widget.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.common.util.ResourceLookup;
import com.dh.logsdk.log.Log;

/**
 * Shows an agreement page (user agreement, privacy policy) in a WebView, with a close button.
 */
public class PrivacyPolicyTipsDialog extends BaseDialogFragment {
    private static final String ARG_URL = "url";

    public static PrivacyPolicyTipsDialog newInstance(String url) {
        PrivacyPolicyTipsDialog dialog = new PrivacyPolicyTipsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        // The URL is stored in the arguments Bundle, which Android restores when it recreates the
        // fragment.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceLookup.getLayout("dh_web_dialog", mActivity), container, false);
        WebView webView = (WebView) view.findViewById(ResourceLookup.getId("dh_web", mActivity));
        // Setting a plain WebViewClient makes links clicked in the page load inside this WebView
        // instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        view.findViewById(ResourceLookup.getId("dh_web_close", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        String url = getArguments() == null ? null : getArguments().getString(ARG_URL);
        Log.d("agreement page: " + url);
        // With no arguments or no URL, the WebView is left blank and only the close button works.
        if (url != null) {
            webView.loadUrl(url);
        }
        return view;
    }
}
