/*
 * Shows a centred notice that cannot be cancelled, with a title, body text and up to two buttons,
 * and reports which button was pressed to a MessageListener. newInstance packs the four texts into
 * the arguments Bundle, onCreate reads them back into fields, and onCreateView inflates the
 * layout, sets up the window and writes the texts into the views. Clicks go to onClick, which
 * calls onSuccess for the second button or onFail for the first. The listener is not stored in the
 * arguments, so setMessageListener must be called on each instance, and a dialog the framework
 * rebuilds has no listener until it is set again.
 */
package com.dalvadex.login.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

/**
 * alert dialog
 */

public class AlertDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Texts read from the arguments in onCreate. Any of them is null when its argument was null or
     * missing, and onCreateView shows them as they are.
     */
    private String title;
    private String content;
    private String btn1Title;
    private String btn2Title;

    /**
     * View references assigned in onCreateView; they stay null until the view exists.
     */
    private Button btn1;
    private Button btn2;
    private TextView titleView;
    private TextView contentView;

    /**
     * Receives the button results; while it is null, clicks only dismiss the dialog.
     */
    private MessageListener messageListener;

    /**
     * Build instances through newInstance, so the texts travel in the arguments Bundle. Public
     * because the framework rebuilds a shown dialog through it after a process restore.
     */
    public AlertDialog() {
    }

    /**
     * The keys written here must match the ones onCreate reads, including "diaolog_title" for the
     * title. A null or empty button title hides that button, so newInstance(t, c, null, "OK")
     * shows only the second button, and pressing it reports onSuccess.
     */
    public static AlertDialog newInstance(String title, String content, String btn1_title, String btn2_title) {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("diaolog_title", title);
        bundle.putString("btn1_title", btn1_title);
        bundle.putString("btn2_title", btn2_title);
        AlertDialog alertDialog = new AlertDialog();
        alertDialog.setArguments(bundle);
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are absent only when the constructor was used without setArguments. The fields
        // then stay null, both TextViews show empty text and both buttons are hidden.
        if (bundle != null) {
            content = bundle.getString("content");
            title = bundle.getString("diaolog_title");
            btn1Title = bundle.getString("btn1_title");
            btn2Title = bundle.getString("btn2_title");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every layout, id and drawable lookup in this class goes through WebDialog with a
        // resource name and mActivity.
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_dialog_notice", mActivity), container, false);
        //弹窗自体设置
        Window win = this.getDialog().getWindow();
        if (win != null) {
            win.setBackgroundDrawableResource(android.R.color.transparent);
            win.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = win.getAttributes();
            // Assigning rather than OR-ing makes FLAG_NOT_FOCUSABLE the only flag in these
            // attributes.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            win.setAttributes(params);
            win.setDimAmount(0.3f);//设置背后蒙层
        }
        // Neither outside touches nor the back key close the dialog, so the buttons are the only
        // way out. With both button titles empty, nothing on screen can dismiss it.
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().setCancelable(false);

        // The close icon gets a listener but is then hidden, and onClick has no branch for its id.
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setVisibility(View.GONE);
        btn1 = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_1", mActivity));
        btn2 = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_2", mActivity));
        titleView = view.findViewById(WebDialog.getId("dalvadex_dialog_title", mActivity));
        contentView = view.findViewById(WebDialog.getId("dalvadex_dialog_health_game_content", mActivity));

        // The first button gets the failure drawable and the second the normal one, matching
        // onFail and onSuccess in onClick.
        btn1.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", mActivity));
        btn2.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", mActivity));
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);

        contentView.setText(content);
        titleView.setText(title);
        btn1.setText(btn1Title);
        btn2.setText(btn2Title);
        // TextUtils.isEmpty treats null and "" alike, so a missing title hides its button just as
        // an empty one does.
        if (TextUtils.isEmpty(btn1Title)) {
            btn1.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(btn2Title)) {
            btn2.setVisibility(View.GONE);
        }
        return view;
    }

    private void bindViews(View view) {
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setVisibility(View.GONE);
        btn1 = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_1", mActivity));
        btn2 = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_2", mActivity));
        titleView = view.findViewById(WebDialog.getId("dalvadex_dialog_title", mActivity));
        contentView = view.findViewById(WebDialog.getId("dalvadex_dialog_health_game_content", mActivity));

        btn1.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_fail", mActivity));
        btn2.setBackgroundResource(WebDialog.getDrawable("dalvadex_dialog_btn_nor", mActivity));
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);

        contentView.setText(content);
        titleView.setText(title);
        btn1.setText(btn1Title);
        btn2.setText(btn2Title);
        if (TextUtils.isEmpty(btn1Title)) {
            btn1.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(btn2Title)) {
            btn2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The dialog is dismissed before the listener runs. On confirm the listener gets result
        // code 0 and "ok" in its message parameter.
        if (id == WebDialog.getId("dalvadex_dialog_btn_2", mActivity)) {
            dismissDialog();
            if (messageListener != null)
                messageListener.onSuccess(0, "ok");
        } else if (id == WebDialog.getId("dalvadex_dialog_btn_1", mActivity)) {
            dismissDialog();
            // The cancel path passes a fixed message string, not the button's text.
            if (messageListener != null)
                messageListener.onFail("取消登录");
        }
    }

    /**
     * Call after newInstance and before any click; a listener set later takes effect on the next
     * click.
     */
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }
}
