/*
 * Shows a non-cancelable agreement dialog whose title, HTML content, link colour and listeners are
 * set by the caller before it is shown. onCreateView renders the content and swaps each HTML link
 * for a span that draws in the chosen colour without underline and passes the URL to linkListener
 * instead of opening it. The agree and cancel buttons report which one was pressed and then
 * dismiss. onStart fixes the window width and lets the height follow the content.
 */
package com.dalvadex.common.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalvadex.common.util.ResourceLookup;
import com.dh.platform.utils.ScreenUtil;

/**
 * 用于显示用户协议的 Dialog
 */
public class AgreementDialog extends DialogFragment {

    private String mTitle;
    private String content;
    private OnButtonClickListener buttonListener;
    /**
     * 0 means unset, so the default orange is drawn; passing 0, which is fully transparent, to
     * setColor therefore also gives the default.
     */
    int color;
    OnLinkClickListener linkListener;

    /**
     * The back key and outside touches cannot close it; only the two buttons dismiss.
     */
    public AgreementDialog() {
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields set by the caller across configuration changes.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Activity mActivity = getActivity();
        final View mView = inflater.inflate(ResourceLookup.getLayout("dalvadex_dialog_agreement", mActivity), null, false);
        Window mWindow = dialog.getWindow();
        // Allowed here because DialogFragment sets the dialog's content only after onCreateView
        // returns.
        mWindow.requestFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        mWindow.setBackgroundDrawableResource(ResourceLookup.getDrawable("dalvadex_dialog_bg", mActivity));

        if (mTitle != null) {
            TextView tvTitle = (TextView) mView.findViewById(ResourceLookup.getId("dalvadex_tv_agreement_title", mActivity));
            tvTitle.setText(mTitle);
        }
        if (content != null) {
            TextView tvMessage = (TextView) mView.findViewById(ResourceLookup.getId("dalvadex_tv_agreement_content", mActivity));
            Spanned sp = Html.fromHtml(content);
            SpannableStringBuilder builder = new SpannableStringBuilder(sp);
            // Each URLSpan is replaced by a ClickableSpan over the same range with the same flags.
            // The original is removed so its default click, which opens the URL, no longer fires.
            URLSpan[] spans = builder.getSpans(0, sp.length(), URLSpan.class);
            for (final URLSpan urlSpan : spans) {
                int start = builder.getSpanStart(urlSpan);
                int end = builder.getSpanEnd(urlSpan);
                int flags = builder.getSpanFlags(urlSpan);
                ClickableSpan myClickableSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // The colour is read when the span is drawn, not when it is built.
                        if (color != 0) {
                            ds.setColor(color);
                        } else {
                            ds.setColor(Color.parseColor("#f68900"));
                        }
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        if (linkListener != null) {
                            linkListener.onLinkClick(urlSpan.getURL());
                        }
                    }
                };
                builder.setSpan(myClickableSpan, start, end, flags);
                builder.removeSpan(urlSpan);
            }
            tvMessage.setText(builder);
            // Without LinkMovementMethod the ClickableSpans would receive no taps.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }
        String[] ids = {"dalvadex_agreement_btn_agree", "dalvadex_agreement_btn_cancel"};
        for (String id : ids) {
            // Taken from the id suffix: dalvadex_agreement_btn_agree gives true and
            // dalvadex_agreement_btn_cancel gives false.
            final boolean agree = id.endsWith("_agree");
            mView.findViewById(ResourceLookup.getId(id, mActivity)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener != null) {
                        buttonListener.onButtonClick(agree);
                    }
                    // Dismisses whether or not a listener is set.
                    AgreementDialog.this.dismiss();
                }
            });
        }
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Activity mActivity = getActivity();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        // Runs after super.onStart has shown the dialog. The width is 330 dp converted by
        // ScreenUtil.dp2px, and the height wraps the content.
        params.width = ScreenUtil.dp2px(mActivity, 330.0F);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * 链接字符串的颜色
     */
    public void setColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        this.color = Color.parseColor(color);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setContent(String content) {
        if (content != null) {
            // When 同意 appears after index 0, everything up to and including its first occurrence
            // is replaced by a fixed lead-in line; i + 2 skips its two characters. For 请阅读并同意
            // followed by a link, i is 4, so the kept text starts at index 6 with the link. When
            // the word is at index 0 or absent, the content is kept unchanged.
            int i = content.indexOf("同意");
            if (i > 0) {
                content = "请您在下一步前阅读并同意<br/>" + content.substring(i + 2);
            }
        }
        this.content = content;
    }


    /**
     * 链接字符串的点击监听器
     */
    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.linkListener = listener;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.buttonListener = listener;
    }

    public interface OnButtonClickListener {
        /**
         * 按钮点击事件监听器
         *
         * @param isAgree 按钮是“同意”的（即true是同意，false是取消）
         */
        void onButtonClick(boolean isAgree);
    }

    /**
     * 超链接点击监听器
     */
    public interface OnLinkClickListener {
        /**
         * 超链接点击回调
         *
         * @param url 点击的 超链接
         */
        void onLinkClick(String url);
    }

}
