/*
 * Shows a centered, non-focusable notice dialog whose text comes from the "notice" argument that
 * newInstance stores and onCreate reads back. onCreateView inflates the layout, styles the dialog
 * window, puts the notice in the content view and wires the close view to onClick. Closing
 * dismisses the dialog and then calls the DialogCallBack set through setDialogCallBack, if one was
 * registered before the click.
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
import android.widget.TextView;

import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.pay.ui.WebDialog;

public class UnderageTipsDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Starts as "" so the content view has text when no arguments exist; onCreate overwrites it
     * with the "notice" argument whenever arguments are present.
     */
    private String notice = "";
    private TextView contentView;

    public UnderageTipsDialog() {
    }

    public static UnderageTipsDialog newInstance(String notice) {
        Bundle args = new Bundle();
        args.putString("notice", notice);
        UnderageTipsDialog fragment = new UnderageTipsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            notice = args.getString("notice");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(WebDialog.getLayout("dalvadex_dialog_underage_tips", mActivity), container, false);

        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            //设置window背景透明
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // Plain assignment replaces every existing window flag with FLAG_NOT_FOCUSABLE alone,
            // so the dialog window does not take input focus.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            dialogWindow.setAttributes(layoutParams);

            //周围是否变暗 0表示不变暗
            dialogWindow.setDimAmount(0.3f);
        }
        // Touches outside the dialog do not close it, so the close view's onClick is the path
        // shown here that runs callBack.
        getDialog().setCanceledOnTouchOutside(false);
        contentView = (TextView) view.findViewById(WebDialog.getId("dalvadex_dialog_underage_content", mActivity));

        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        contentView.setText(notice);
        return view;
    }

    private void bindViews(View view) {
        contentView = (TextView) view.findViewById(WebDialog.getId("dalvadex_dialog_underage_content", mActivity));

        view.findViewById(WebDialog.getId("dalvadex_iv_close", mActivity)).setOnClickListener(this);
        contentView.setText(notice);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs, so the listener sees a dialog already
        // asked to close; with no callback registered the click only dismisses.
        if (v.getId() == WebDialog.getId("dalvadex_iv_close", mActivity)) {
            dismissDialog();
            if (callBack != null)
                callBack.onSuccess();
        }
    }

    /**
     * Optional; while it is null, closing only dismisses the dialog.
     */
    private DialogCallBack callBack;

    public void setDialogCallBack(DialogCallBack callBack) {
        this.callBack = callBack;
    }

    public interface DialogCallBack {
        void onSuccess();
    }
}
