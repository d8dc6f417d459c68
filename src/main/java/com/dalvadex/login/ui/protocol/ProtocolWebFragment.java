package com.dalvadex.login.ui.protocol;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dh.logsdk.log.Log;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.pay.ui.WebDialog;

/**
 * Shows one protocol (agreement) page in a WebView, under a title. An empty title is replaced by the
 * page's own title once it has loaded. Links inside the page open in the same WebView.
 */
public class ProtocolWebFragment extends BaseFragment {

    private String title;
    private String url;
    private TextView titleView;
    private WebView webView;

    public ProtocolWebFragment() {
    }

    /**
     * Both arguments may be null (the activity passes its extras as they are).
     */
    public static ProtocolWebFragment newInstance(String title, String url) {
        ProtocolWebFragment fragment = new ProtocolWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
            url = bundle.getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_protocol_web_fragment", mActivity), container, false);
        titleView = (TextView) view.findViewById(WebDialog.getId("dalvadex_protocol_title", mActivity));
        webView = (WebView) view.findViewById(WebDialog.getId("dalvadex_protocol_webview", mActivity));
        titleView.setText(title == null ? "" : title);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Links of the page stay inside this WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                super.onPageFinished(view, link);
                if (TextUtils.isEmpty(title) && view.getTitle() != null) {
                    titleView.setText(view.getTitle());
                }
            }
        });
        Log.d("protocol url:" + url);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
        }
        super.onDestroyView();
    }
}
