/*
 * A dialog that shows a waiting layout and cannot be cancelled by the user; its style and layout
 * are resolved by name through ResourceLookup. Both constructors are private, and the show and
 * dismiss helpers check isShowing first, so repeated calls do nothing.
 */
package com.dalvadex.pay.ui;

import android.app.Dialog;
import android.content.Context;

import com.dalvadex.common.util.ResourceLookup;

/**
 * 带有等待视图的 {@link android.app.Dialog}
 */
public final class WaitingDialog extends Dialog {

    /**
     * 构造方法
     *
     * @param context Android Context
     */
    private WaitingDialog(Context context) {
        // Style and layout names are resolved at runtime, so a renamed resource fails here rather
        // than at compile time.
        super(context, ResourceLookup.getStyle("dalvadex_pay_logindilaog", context));
        this.setContentView(ResourceLookup.getLayout("dalvadex_pay_dialog_waitting", context));
        this.setCancelable(false);
    }

    private WaitingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * 安全显示对话框方法
     */
    public final void showSafely() {
        if (!isShowing()) {
            show();
        }
    }

    /**
     * 安全关闭方法
     */
    public final void dismissSafely() {
        if (isShowing()) {
            dismiss();
        }
    }
}
