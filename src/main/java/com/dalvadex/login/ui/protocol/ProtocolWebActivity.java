/*
 * Shows a protocol web page inside a transparent activity that hosts a single fragment.
 * jumpToProtocol puts a title and a URL into the Intent extras. onCreate reads them back and
 * passes them to ProtocolWebFragment. The system back key is swallowed, so only onBackPress or the
 * onFinish methods close the screen.
 */
package com.dalvadex.login.ui.protocol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dh.logsdk.log.Log;
import com.dalvadex.common.base.BaseFragment;
import com.dalvadex.common.base.BaseTransparentActivity;

public class ProtocolWebActivity extends BaseTransparentActivity {

    private int pageType;
    private String title;
    private String url;

    @Override
    public void getFloatWindowScale(WindowScale windowScale) {
        windowScale.landscapeWidthScale = 1.0F;
        windowScale.landscapeHeightScale = 1.0F;
        windowScale.portraitWidthScale = 1.0F;
        windowScale.portraitHeightScale = 1.0F;

    }

    /**
     * The extra keys "title" and "url" must match the keys read in onCreate.
     */
    public static void jumpToProtocol(Context context,String title,String url){
        Intent intent = new Intent(context, ProtocolWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBackButton();
        hideLogo();
        Intent intent = getIntent();
        // With no Intent, title and url stay null and the fragment is still created with those
        // nulls.
        if (intent != null) {
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
        }
        addFragment(ProtocolWebFragment.newInstance(title, url), false);
    }

    private void addProtocolFragment() {
        addFragment(ProtocolWebFragment.newInstance(title, url), false);
    }

    @Override
    public void onFinish(boolean fromUser) {
        Log.d("onFinish");
        finish();
    }

    public void onFinish() {
        finish();
    }

    public void onAddFragment(BaseFragment fragment) {
        addFragment(fragment, true);
    }

    public void onReplaceFragment(BaseFragment fragment) {

    }




    /**
     * Calls super.onBackPressed directly, bypassing the empty override below, so this is the only
     * path to the default back handling.
     */
    public void onBackPress() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {

    }
}
