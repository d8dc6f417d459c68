/*
 * A two-button notice dialog whose layout, style and child views are found by resource name
 * through WebDialog's static lookups. The public constructor inflates the two-button layout,
 * centers the window and then initViews caches the title, content, top background and both
 * buttons. The public setters write text and click listeners into those cached views, so they rely
 * on a constructor that ran initViews; the other constructors leave those fields null. The show
 * and dismiss helpers check isShowing first, so a repeated call does nothing.
 */
package com.dalvadex.pay.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 限制label数量为两个的对话框
 */
public class NoticeDialog extends Dialog {
    private static final String TAG = "DH_NoticeDialog";
    /**
     * Set before inflateLayout and initViews, which both need it for inflation and name-based id
     * lookup.
     */
    private Context context;
    private RelativeLayout topBgLayout;
    private TextView titleView;
    private TextView contentView;
    private Button firstButton;
    private Button secondButton;


    public final void setTitle(String string) {
        titleView.setText(string);
    }

    private void setTitleRes(int resid) {
        titleView.setText(resid);
    }

    public final void setContent(String string) {
        contentView.setText(string);
    }

    private void setContentRes(int resid) {
        contentView.setText(resid);
    }

    private void setContentText(CharSequence string) {
        contentView.setText(string);
    }

    private void setTopBgRes(int resid) {
        // findViewById gives null when the inflated layout has no view with that id, so the
        // background is only set if the view exists.
        if (topBgLayout != null) {
            topBgLayout.setBackgroundResource(resid);
        }
    }


    public final void setFirstButton(final String str, final View.OnClickListener listener) {
        // The listener replaces any earlier one, and a click does not close the dialog unless the
        // listener does so itself.
        firstButton.setText(str);
        firstButton.setOnClickListener(listener);
    }

    public final void setSecondButton(final String str, final View.OnClickListener listener) {
        secondButton.setText(str);
        secondButton.setOnClickListener(listener);
    }

    private void setFirstButtonRes(int r, final View.OnClickListener listener) {
        firstButton.setText(r);
        firstButton.setOnClickListener(listener);
    }

    private void setSecondButtonRes(int r, final View.OnClickListener listener) {
        secondButton.setText(r);
        secondButton.setOnClickListener(listener);
    }


    private void showIfHidden() {
        if (!this.isShowing()) {
            this.show();
        }
    }

    public final void dismissIfShowing() {
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    private NoticeDialog(Context context) {
        // Shows the waiting layout instead of the notice layout and never calls initViews, so
        // every cached view field stays null.
        super(context, WebDialog.getStyle("dalvadex_pay_logindilaog", context));
        this.setContentView(WebDialog.getLayout("dalvadex_pay_dialog_waitting", context));
        this.setCancelable(false);
    }

    private NoticeDialog(Context context, int theme) {
        super(context, theme);
    }

    public NoticeDialog(Context context ,boolean canceledOnTouchOutside) {
        super(context, WebDialog.getStyle("dalvadex_pay_DialogNotice",context));
        this.context = context;
        // This only covers touches outside the window; whether Back cancels is left at the
        // dialog's default.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        // Must come before initViews, because findViewById searches the content view set here.
        inflateLayout(WebDialog.getLayout("dalvadex_pay_dialog_notice_two_layout",context));
        initViews();
    }

    private NoticeDialog(Context context, int theme,boolean canceledOnTouchOutside) {
        super(context, theme);
        this.context = context;
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        inflateLayout(WebDialog.getLayout("dalvadex_pay_dialog_notice_two_layout",context));
        initViews();
    }

    /* Layout */
    private void inflateLayout(int layout) {
        View view = LayoutInflater.from(context).inflate(layout, null);
        this.setContentView(view);
        // Called after setContentView so the window that now holds the view is centered on screen.
        this.getWindow().setGravity(Gravity.CENTER);
    }

    /* Initialize views */
    private void initViews() {
        // Each lookup resolves an id by name in the app package; a missing id resolves to 0, and
        // findViewById then returns null.
        firstButton = (Button) this.findViewById(WebDialog.getId("dialog_btn01",context));
        secondButton = (Button) this.findViewById(WebDialog.getId("dialog_btn02",context));
        topBgLayout = (RelativeLayout) this.findViewById(WebDialog.getId("dialog_twobtn_top_bg",context));
        titleView = (TextView) this.findViewById(WebDialog.getId("dialog_twobtn_title",context));
        contentView = (TextView) this.findViewById(WebDialog.getId("dialog_twobtn_content",context));
    }

    /**
     * safely show dialog
     */
    public void showSafely() {
        // Calling show() while already visible is skipped, so callers can invoke this repeatedly.
        if (!isShowing()) {
            show();
        }
    }

    /**
     * safely dismiss dialog
     */
    public void dismissSafely() {
        if (isShowing()) {
            dismiss();
        }
    }
}
