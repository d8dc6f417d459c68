/*
 * Shows a centred two-button notice whose close icon can be shown or hidden, and passes each click
 * to a ClickListener before calling dismissDialog. newInstance stores the title, body, both button
 * texts and the canCancel flag in the arguments Bundle; onCreate copies them into fields and
 * onCreateView applies them to the inflated notice layout. Unlike AlertDialog, an empty text
 * leaves the layout's own text in place rather than hiding a button, and canCancel only controls
 * the close icon. The listener lives only in a field, so it must be set again on an instance the
 * framework recreates.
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
import com.dalvadex.pay.ui.WebDialog;

public class Dialog extends BaseDialogFragment implements View.OnClickListener {
    private String content;
    /**
     * When true, the close icon is shown. setCancelable is never called in this class, so the back
     * key is left to the platform default or the base class.
     */
    private boolean canCancel;
    private String title;
    private String btn1Text;
    private String btn2Text;
    private Button btn1;
    private Button btn2;
    private TextView titleView;
    private TextView contentView;
    private ClickListener clickListener;

    public Dialog() {
    }

    /**
     * The button texts are passed as btn1 and btn2. A null or empty text keeps the layout's text
     * for that button rather than hiding it.
     */
    public static Dialog newInstance(String title, String content, String btn1, String btn2, boolean canCancel) {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("title", title);
        bundle.putString("btn1", btn1);
        bundle.putString("btn2", btn2);
        bundle.putBoolean("canCancel", canCancel);
        Dialog dialog = new Dialog();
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
        // Without arguments, canCancel stays false, so the close icon is hidden and every text
        // falls back to the layout.
        Bundle bundle = getArguments();
        if (bundle != null) {
            content = bundle.getString("content");
            title = bundle.getString("title");
            btn1Text = bundle.getString("btn1");
            btn2Text = bundle.getString("btn2");
            canCancel = bundle.getBoolean("canCancel");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_dialog_notice", mActivity), container, false);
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
        // Only outside touches are blocked here, and a back-key cancel does not pass through
        // onClick.
        this.getDialog().setCanceledOnTouchOutside(false);

        // The listener is attached whatever canCancel is, but a GONE icon cannot be tapped, so the
        // close branch of onClick is reached only when canCancel is true.
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        if (canCancel) {
            view.findViewById(WebDialog.getId("dalvadex_iv_close",mActivity)).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(WebDialog.getId("dalvadex_iv_close",mActivity)).setVisibility(View.GONE);
        }
        titleView = view.findViewById(WebDialog.getId("dalvadex_dialog_title", mActivity));
        contentView = view.findViewById(WebDialog.getId("dalvadex_dialog_health_game_content", mActivity));
        btn1 = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_1", mActivity));
        btn2 = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_2", mActivity));
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);

        // Each text is applied only when it is non-empty; for example, a title of "" leaves
        // whatever the layout already shows.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        if (!TextUtils.isEmpty(btn1Text)) {
            btn1.setText(btn1Text);
        }
        if (!TextUtils.isEmpty(btn2Text)) {
            btn2.setText(btn2Text);
        }
        return view;
    }

    private void bindViews(View view) {
        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        if (canCancel) {
            view.findViewById(WebDialog.getId("dalvadex_iv_close",mActivity)).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(WebDialog.getId("dalvadex_iv_close",mActivity)).setVisibility(View.GONE);
        }
        titleView = view.findViewById(WebDialog.getId("dalvadex_dialog_title", mActivity));
        contentView = view.findViewById(WebDialog.getId("dalvadex_dialog_health_game_content", mActivity));
        btn1 = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_1", mActivity));
        btn2 = view.findViewById(WebDialog.getId("dalvadex_dialog_btn_2", mActivity));
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        if (!TextUtils.isEmpty(btn1Text)) {
            btn1.setText(btn1Text);
        }
        if (!TextUtils.isEmpty(btn2Text)) {
            btn2.setText(btn2Text);
        }
    }

    /**
     * Kept only in this field and not saved in the arguments.
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The callback runs before dismissDialog is called, and the dialog is dismissed whether or
        // not a listener is set.
        if(id== WebDialog.getId("dalvadex_dialog_btn_1", mActivity)){
            if (clickListener != null)
                clickListener.onBtn1Clicked();
            dismissDialog();
        }else if(id==WebDialog.getId("dalvadex_dialog_btn_2", mActivity)){
            if (clickListener != null)
                clickListener.onBtn2Clicked();
            dismissDialog();
        }else if(id==WebDialog.getId("dalvadex_iv_close", mActivity)){
            if (clickListener != null)
                clickListener.onCancel();
            dismissDialog();
        }
    }

    /**
     * The three callbacks match the first button, the second button and the close icon; each click
     * is followed by dismissDialog.
     */
    public interface ClickListener {
        void onBtn1Clicked();

        void onBtn2Clicked();

        void onCancel();
    }
}
