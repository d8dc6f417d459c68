package com.dalvadex.common.base;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the SDK's own activities. A support FragmentActivity, so the hosted screens can be
 * support-v4 fragments (BaseFragment) managed through getSupportFragmentManager().
 */
public abstract class BaseActivity extends FragmentActivity {
}
