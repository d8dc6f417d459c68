/*
 * Declares what a platform SDK adapter offers a game: initialisation, login and account linking,
 * payment, logout and exit, real-name checks, and hooks named after Android Activity lifecycle
 * callbacks. Nearly every method takes the current Activity. Login and link each have a listener
 * form, pay takes a listener, and a separate callback object is set through setDALVADEXCallback.
 */
package com.dalvadex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dh.callback.IDHSDKCallback;
import com.dalvadex.login.common.listener.LinkListener;
import com.dalvadex.login.common.listener.LoginListener;
import com.dalvadex.pay.entities.PayInfo;
import com.dalvadex.pay.listening.PayListening;

public interface IDHSDKPlatform {

    public abstract void init(Activity activity);

    /**
     * Overload that takes a user name string instead of a LoginListener.
     */
    public abstract void login(Activity activity, String userName);

    public abstract void login(Activity activity, LoginListener loginListener);

    /**
     * Payment details come in PayInfo; PayListening is the listener passed in with them.
     */
    public abstract void pay(Activity activity, PayListening payListening,
                             PayInfo payInfo);

    public abstract void logout(Activity activity);

    public abstract void exit(Activity activity);

    public abstract void realNameAuth(Activity activity);

    public abstract void checkRealName(final Activity activity);

    //-------------------------------生命周期-----------------------------------------

    public abstract void onCreate(final Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onBackPressed(final Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    /**
     * Unlike the other lifecycle hooks, this one gets no Activity, only the new Configuration.
     */
    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void setGameUserInfo(final Activity activity, String info, String roleInfo);

    public abstract void link(Activity activity, LinkListener linkListener);

    /**
     * Counterpart of the listener-based link, taking a name string instead.
     */
    public abstract void link(Activity activity, String name);

    public abstract void queryLinkedInfo(final Activity activity);

    public abstract void setDALVADEXCallback(IDHSDKCallback idhSDKCallback);

}
