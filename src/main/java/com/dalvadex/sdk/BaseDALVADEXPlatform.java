package com.dalvadex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.pay.entities.PayInfo;
import com.dalvadex.pay.listening.PayListening;

/**
 * Gives every IDHSDKPlatform method an empty body, so a subclass overrides only what it supports.
 * A call that is not overridden does nothing: it raises no error and fires no listener.
 * DALVADEXPlatform overrides only the listener overloads of login and link, so the String overloads
 * stay no-ops there.
 */
public abstract class BaseDALVADEXPlatform implements IDHSDKPlatform {

    @Override
    public void init(Activity activity) {
    }

    @Override
    public void login(Activity activity, LoginListener loginListener) {
    }

    @Override
    public void pay(Activity activity, PayListening payListener, PayInfo payInfo) {
    }

    @Override
    public void logout(Activity activity) {
    }

    @Override
    public void link(Activity activity, LinkListener linkListener) {
    }

    @Override
    public void exit(Activity activity) {
    }

    @Override
    public void setGameUserInfo(Activity activity, String type, String dataJson) {
    }

    @Override
    public void realNameAuth(Activity activity) {
    }

    @Override
    public void checkRealName(Activity activity) {
    }

    @Override
    public void link(Activity activity, String userName) {
    }

    @Override
    public void login(Activity activity, String username) {
    }

    @Override
    public void queryLinkedInfo(Activity activity) {
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onBackPressed(Activity activity) {
    }
}
