/*
 * Shows a centred tip with a body text, a close icon, a change button and an optional band button.
 * It records a page view when its view is created and a button event for each change or band
 * press, and reports clicks to its nested MessageListener. newInstance stores the text and the
 * band-button flag in the arguments; onCreate reads them and onCreateView applies them to the
 * inflated layout. Close calls the listener before dismissDialog, while change and band call
 * dismissDialog first, then track the press, then notify the listener.
 */
package com.dalvadex.login.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dh.platform.utils.AnalysisUtils;
import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.pay.ui.WebDialog;

/**
 * Health Game Tips Dialog
 */

public class HealthGameTipsDialog extends BaseDialogFragment implements View.OnClickListener {
    private String content;
    /**
     * When false, the band button is GONE, so onBandBtnClick is never called.
     */
    private boolean needBandBtn;
    private Button bandButton;
    private TextView contentView;
    private MessageListener messageListener;

    public HealthGameTipsDialog() {
    }

    public static HealthGameTipsDialog newInstance(String content, boolean needBandBtn) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("needBandBtn", needBandBtn);
        bundle.putString("content", content);
        HealthGameTipsDialog dialog = new HealthGameTipsDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave needBandBtn false and content null, which shows an empty body
        // and no band button.
        Bundle bundle = getArguments();
        if (bundle != null) {
            needBandBtn = bundle.getBoolean("needBandBtn");
            content = bundle.getString("content");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_dialog_health_game_tips", mActivity), container, false);
        //弹窗自体设置
        Window win = this.getDialog().getWindow();
        if (win != null) {
            win.setBackgroundDrawableResource(android.R.color.transparent);
            win.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = win.getAttributes();
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            win.setAttributes(params);
            win.setDimAmount(0.3f);//设置背后蒙层
        }
        // Outside touches do not close the tip. setCancelable is not called here, and a back-key
        // cancel does not pass through onClick.
        this.getDialog().setCanceledOnTouchOutside(false);
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_dialog_btn_change", mActivity)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_dialog_btn_band", mActivity)).setOnClickListener(this);
        // The band button's click listener was attached on the line above through a separate
        // lookup; this field is kept only to set its visibility.
        bandButton = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_band", mActivity));
        contentView = view.findViewById(WebDialog.getId("dalvadex_dialog_health_game_content", mActivity));
        bandButton.setVisibility(needBandBtn ? View.VISIBLE : View.GONE);
        contentView.setText(content);
        // A page-view event is sent each time onCreateView runs, not once per newInstance.
        AnalysisUtils.getInstance("pg_healthtips", "").trackPage(mActivity);
        return view;
    }


    private void bindViews(View view) {
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_dialog_btn_change", mActivity)).setOnClickListener(this);
        view.findViewById(WebDialog.getId("dalvadex_dialog_btn_band", mActivity)).setOnClickListener(this);
        bandButton = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_band", mActivity));
        contentView = view.findViewById(WebDialog.getId("dalvadex_dialog_health_game_content", mActivity));
        bandButton.setVisibility(needBandBtn ? View.VISIBLE : View.GONE);
        contentView.setText(content);
    }

    @Override
    public void onClick(View view) {
        // view.getId() is compared with ids looked up by the same names used when attaching
        // listeners, so a renamed resource must be changed in both places.
        if (view.getId() == WebDialog.getId("dalvadex_iv_close", mActivity)) {
            if (messageListener != null)
                messageListener.onCancel();
            dismissDialog();
        } else if (view.getId() == WebDialog.getId("dalvadex_dialog_btn_change", mActivity)) {
            dismissDialog();
            // Tracking happens after dismissDialog and before the listener, and it is sent even
            // when no listener is set.
            AnalysisUtils.getInstance("pg_healthtips", "btn_switch", "").trackButton(mActivity);
            if (messageListener != null)
                messageListener.onChangeBtnClick();
        } else if (view.getId() == WebDialog.getId("dalvadex_dialog_btn_band", mActivity)) {
            dismissDialog();
            AnalysisUtils.getInstance("pg_healthtips", "btn_band", "").trackButton(mActivity);
            if (messageListener != null)
                messageListener.onBandBtnClick();
        }
    }

    /**
     * Must be set on each instance. It is not saved in the arguments, so a recreated tip has no
     * listener and its clicks only dismiss and track.
     */
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * This nested interface is separate from com.dalvadex.login.common.listener.MessageListener,
     * which this file does not import.
     */
    public interface MessageListener {
        void onBandBtnClick();

        void onChangeBtnClick();

        void onCancel();
    }
}
