/*
 * Hosts fragments in a translucent, title-less window whose orientation and logo visibility come
 * from the framework configuration bundle. Fragments added through addFragment or replaceFragment
 * with isShowBack go onto the support back stack, and the back button and back key pop it; the
 * back button hides itself when the last entry goes. On an orientation change the window is
 * re-centred and resized from the WindowScale a subclass fills in. The close button hands over to
 * the onFinish hook.
 */
package com.dalvadex.common.base;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dh.framework.DHFramework;
import com.dh.logsdk.log.Log;
import com.dh.platform.utils.ScreenUtil;
import com.dalvadex.common.util.ResourceLookup;

public abstract class BaseTransparentActivity extends BaseActivity {

    protected FragmentManager mFragmentManager;
    /**
     * -1 matches no Configuration orientation value, so the first onConfigurationChanged always
     * resizes the window.
     */
    private int orientation = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        Bundle bundle = DHFramework.getInstance().getConf(this).DATA;
        // A missing key means landscape.
        boolean isLandScape = bundle.getBoolean("isLandScape", true);
        Log.d("setRequestedOrientation : " + (isLandScape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT));
        // Sensor variants allow both directions of the chosen orientation.
        setRequestedOrientation(!isLandScape ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setFinishOnTouchOutside(false); // 点击外部不消失
        setContentView(ResourceLookup.getLayout("dalvadex_activity_transparent", this));

        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        mFragmentManager = getSupportFragmentManager();
        findViewById(ResourceLookup.getId("dalvadex_back_img_button", this)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStack is asynchronous, so the count is read before popping. With one
                // entry the pop leaves none and the button is hidden; with two entries the button
                // stays visible.
                if (mFragmentManager.getBackStackEntryCount() == 0) {
                    hideBackButton();
                } else {
                    if (mFragmentManager.getBackStackEntryCount() == 1) {
                        hideBackButton();
                    }
                    mFragmentManager.popBackStack();
                }
            }
        });
        findViewById(ResourceLookup.getId("dalvadex_iv_close", this)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish(true);
            }
        });
        // dh_nologo defaults to true, so the logo shows only when the key is explicitly false.
        if (!bundle.getBoolean("dh_nologo", true)) {
            showLogo();
        } else {
            hideLogo();
        }
    }


    /**
     * Attaches the same back and close handlers that onCreate sets.
     */
    private void bindButtonListeners() {
        findViewById(ResourceLookup.getId("dalvadex_back_img_button", this)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragmentManager.getBackStackEntryCount() == 0) {
                    hideBackButton();
                } else {
                    if (mFragmentManager.getBackStackEntryCount() == 1) {
                        hideBackButton();
                    }
                    mFragmentManager.popBackStack();
                }
            }
        });
        findViewById(ResourceLookup.getId("dalvadex_iv_close", this)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish(true);
            }
        });
    }


    /**
     * INVISIBLE keeps the button's space in the layout, so the header does not shift.
     */
    public void hideBackButton() {
        findViewById(ResourceLookup.getId("dalvadex_back_img_button", this)).setVisibility(View.INVISIBLE);
    }

    public void showBackButton() {
        findViewById(ResourceLookup.getId("dalvadex_back_img_button", this)).setVisibility(View.VISIBLE);
    }

    public void hideLogo() {
        findViewById(ResourceLookup.getId("dalvadex_logo", this)).setVisibility(View.INVISIBLE);
    }

    public void showLogo() {
        findViewById(ResourceLookup.getId("dalvadex_logo", this)).setVisibility(View.VISIBLE);
    }


    /**
     * Empty hook for subclasses; the close button calls it with true.
     */
    protected void onFinish(boolean fromUser) {

    }

    /**
     * The platform calls this only when the activity handles the change itself; otherwise the
     * activity is recreated and orientation starts again at -1.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("onConfigurationChanged");
        handleOrientationChange(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Subclasses adjust the default fractions in scale before changeView passes them to
     * ScreenUtil.setSize.
     */
    public abstract void getFloatWindowScale(WindowScale scale);

    /**
     * Landscape uses the four-argument setSize with true and portrait the three-argument form. Any
     * value other than ORIENTATION_PORTRAIT, including undefined, takes the landscape branch.
     */
    public void changeView(int orientation) {
        WindowScale scale = new WindowScale();
        getFloatWindowScale(scale);
        Log.d("orientation:" + orientation);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            getWindow().setGravity(Gravity.CENTER);
            ScreenUtil.setSize(this, scale.portraitWidthScale,
                    scale.portraitHeightScale);

        } else {
            getWindow().setGravity(Gravity.CENTER);
            Log.d("w:" + scale.landscapeWidthScale);
            Log.d("h:" + scale.landscapeHeightScale);

            ScreenUtil.setSize(this, scale.landscapeWidthScale, scale.landscapeHeightScale, true);
        }
    }

    /**
     * Skips resizing when a configuration change keeps the same orientation.
     */
    private void handleOrientationChange(int orientation) {
        Log.d("onChangeOrientation : " + orientation);
        if (this.orientation != orientation) {
            this.orientation = orientation;
            changeView(orientation);
        }
    }


    /**
     * The tag and back-stack name are the fragment's full class name, which replaceFragment relies
     * on. Without isShowBack the fragment is not stacked, so the back key finishes the activity
     * while the stack is empty. commit throws if called after the activity has saved its state.
     */
    protected void addFragment(BaseFragment baseFragment, boolean isShowBack) {
        if (isShowBack) {
            showBackButton();
        }
        Log.i("----> addFragment:" + baseFragment.getClass().getSimpleName());
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.add(ResourceLookup.getId("dalvadex_fragment_container", this),
                baseFragment, baseFragment.getClass().getName());
        if (isShowBack) {
            fragmentTransaction.addToBackStack(baseFragment.getClass().getName());
        }
        fragmentTransaction.commit();
    }

    protected void replaceFragment(BaseFragment baseFragment, boolean isShowBack) {
        if (isShowBack) {
            showBackButton();
        } else {
            hideBackButton();
            // Clears every entry down to and including the one named after that class, so the new
            // fragment becomes the root; nothing is popped if no such entry exists.
            mFragmentManager.popBackStackImmediate("com.dalvadex.login.ui.phone.PhoneLoginFragment",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }
        Log.i("----> replaceFragment:" + baseFragment.getClass().getSimpleName());
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(ResourceLookup.getId("dalvadex_fragment_container", this),
                baseFragment, baseFragment.getClass().getName());
        if (isShowBack) {
            fragmentTransaction.addToBackStack(baseFragment.getClass().getName());
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // With an empty stack the default handling finishes the activity; otherwise one entry is
        // popped.
        if (mFragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            mFragmentManager.popBackStack();
        }
    }

    /**
     * Default fractions passed to ScreenUtil.setSize: portrait width 31/64 ≈ 0.48 and height 11/12
     * ≈ 0.92, landscape width 31/36 ≈ 0.86 and height 33/64 ≈ 0.52.
     */
    public static class WindowScale {
        public float portraitHeightScale = 11.0f / 12, portraitWidthScale = 31f / 64;
        public float landscapeHeightScale = 33f / 64, landscapeWidthScale = 31f / 36;
    }
}
