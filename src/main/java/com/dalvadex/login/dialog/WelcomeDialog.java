/*
 * Shows a top-anchored welcome banner with the account name and avatar, which closes itself after
 * a two-second countdown and then reports onShowComplete to the registered callback. newInstance
 * stores the account and icon URL in static fields; onCreate may replace them with the nickname
 * and head-image URL from LoginApi, and onCreateView builds the window, the timer and the views
 * from them. The countdown starts in onViewStateRestored only when getShowActivity() is non-null
 * and stops in onDestroyView. The counting flag keeps start and cancel from each acting twice.
 */
package com.dalvadex.login.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.logsdk.log.Log;
import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.login.api.LoginApi;
import com.dalvadex.pay.ui.WebDialog;

import net.tsz.afinal.FinalBitmap;

public class WelcomeDialog extends BaseDialogFragment {

    private CountDownTimer countDownTimer;
    private ImageView avatarView;
    private TextView welcomeText;

    /**
     * Static, so the value is shared by every WelcomeDialog instance and set by the latest
     * newInstance call rather than carried in the fragment's arguments, whose bundle stays empty.
     */
    private static String account = "";
    private static String iconUrl = "";
    /**
     * True while countDownTimer runs; startCountDown and cancelCountDown check it so each acts at
     * most once per run.
     */
    private boolean counting = false;

    public WelcomeDialog() {
    }

    public static WelcomeDialog newInstance(String account, String iconurl) {
        Bundle args = new Bundle();
        WelcomeDialog.account = account;
        WelcomeDialog.iconUrl = iconurl;
        WelcomeDialog fragment = new WelcomeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Gravity TOP is applied again when the dialog starts, matching what onCreateView set on
        // the window.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP;
        window.setAttributes(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String nickname = LoginApi.getInstance().getNickname(mActivity);
        // The nickname replaces the newInstance account only when it is non-empty and not the
        // literal text "null"; length() is called directly, so this relies on getNickname
        // returning a non-null string.
        if (nickname.length() > 0 && !"null".equals(nickname)) {
            account = nickname;
        }
        String headimgurl = LoginApi.getInstance().getHeadImgUrl(mActivity);
        // Same rule for the head-image URL. The log below prints iconUrl, which may still hold the
        // value given to newInstance.
        if (headimgurl.length() > 0 && !"null".equals(headimgurl)) {
            iconUrl = headimgurl;
        }
        Log.d("nickname:" + nickname);
        Log.d("headimgurl:" + iconUrl);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(WebDialog.getLayout("dalvadex_dialog_welcome", mActivity), container, false);

        getDialog().setCanceledOnTouchOutside(false);
        // Neither outside touches nor the back key close the banner, so the timer's onFinish is
        // the only place in this class that calls dismissDialog.
        getDialog().setCancelable(false);
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            //设置window背景透明
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.setGravity(Gravity.TOP);
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            dialogWindow.setAttributes(layoutParams);
            //周围是否变暗 0表示不变暗
            dialogWindow.setDimAmount(0);
        }
        // 2000 ms in total with 1000 ms ticks: onTick logs whole seconds left (1999 / 1000 gives
        // 1), and onFinish fires about two seconds after start().
        countDownTimer = new CountDownTimer(2000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.v("onTick:  " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                Log.v("onFinish");
                // Dismiss comes before onShowComplete, so the listener runs after the banner has
                // been asked to close.
                dismissDialog();
                if (callBack != null)
                    callBack.onShowComplete();
            }
        };

        avatarView = (ImageView) view.findViewById(WebDialog.getId("dalvadex_iv_dialog_welcome", mActivity));
        welcomeText = (TextView) view.findViewById(WebDialog.getId("dalvadex_tv_dialog_welcome", mActivity));
        // The account text goes through Html.fromHtml together with four &nbsp spacers and a bold
        // greeting.
        String htmlText = account + "&nbsp&nbsp&nbsp&nbsp<b>欢迎回来!</b>";
        welcomeText.setText(Html.fromHtml(htmlText));

        FinalBitmap fb = FinalBitmap.create(mActivity);//初始化FinalBitmap模块
        Log.d("account:" + account + "|iconurl:" + iconUrl);
        // With an empty icon URL the avatar keeps whatever the layout supplies; otherwise
        // FinalBitmap loads the URL into avatarView.
        if (iconUrl.length() > 0) {
            fb.display(avatarView, iconUrl);
        }
        return view;
    }

    private void bindViews(View view) {
        avatarView = (ImageView) view.findViewById(WebDialog.getId("dalvadex_iv_dialog_welcome", mActivity));
        welcomeText = (TextView) view.findViewById(WebDialog.getId("dalvadex_tv_dialog_welcome", mActivity));
        String htmlText = account + "&nbsp&nbsp&nbsp&nbsp<b>欢迎回来!</b>";
        welcomeText.setText(Html.fromHtml(htmlText));

        FinalBitmap fb = FinalBitmap.create(mActivity);//初始化FinalBitmap模块
        Log.d("account:" + account + "|iconurl:" + iconUrl);
        if (iconUrl.length() > 0) {
            fb.display(avatarView, iconUrl);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d("onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
        // onViewStateRestored runs after onCreateView, so countDownTimer already exists here; the
        // timer starts only when getShowActivity() is non-null.
        if (getShowActivity() != null) {
            this.startCountDown();
        }
    }

    /**
     * Synchronized together with cancelCountDown, and the counting check keeps a second call from
     * restarting a timer that is already running.
     */
    private synchronized void startCountDown() {
        Log.d("startCountDown");
        if (countDownTimer != null && !counting) {
            countDownTimer.start();
            counting = true;
        }
    }

    private synchronized void cancelCountDown() {
        Log.d("cancelCountDown");
        if (countDownTimer != null && counting) {
            countDownTimer.cancel();
            counting = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the view is torn down keeps onFinish from calling dismissDialog or the
        // callback afterwards; the timer is then dropped, and a later onCreateView builds a new
        // one.
        this.cancelCountDown();
        super.onDestroyView();
        countDownTimer = null;
    }

    @Override
    public void showDialog(Activity activity, String curTag) {
        super.showDialog(activity, curTag);
    }

    /**
     * Optional; when null, the banner just closes after the countdown.
     */
    private DialogCallBack callBack;

    public void setDialogCallBack(DialogCallBack callBack) {
        this.callBack = callBack;
    }

    public interface DialogCallBack {
        void onShowComplete();
    }

}
