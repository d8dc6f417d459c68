package com.dalvadex.common.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.widget.splash.PrivacyPolicyTipsDialog;
import com.dalvadex.login.common.listener.MessageListener;
import com.dalvadex.pay.ui.WebDialog;

/**
 * Wraps a check box and an HTML agreement text. Each link in the text is given a UrlClickableSpan,
 * and every change to the check box is reported to messageListener.
 */
public class AgreementTextView extends LinearLayout {

    private TextView agreementText;
    private CheckBox checkBox;
    private View agreementLayout;
    /**
     * Set by UrlClickableSpan.onClick, so a tap on a link is not also taken as a tap that toggles
     * the check box.
     */
    boolean linkClicked;
    /**
     * A value of 0 means no custom color, so links keep the span's default color. A parsed color
     * that equals 0 is also treated as unset.
     */
    int textColor = 0;//链接颜色
    private Context mContext;
    private View view;
    OnLinkClickedleListener linkClickListener;
    private MessageListener messageListener;
    private String htmlContent;

    public AgreementTextView(Context paramContext) {
        super(paramContext);
        initView(paramContext);
    }

    public AgreementTextView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        initView(paramContext);
    }

    public AgreementTextView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        initView(paramContext);
    }

    private void initView(Context paramContext) {
        this.mContext = paramContext;
        // Inflated without a parent and then added with MATCH_PARENT (-1) for both width and
        // height, so it fills this layout.
        this.view = LayoutInflater.from(paramContext).inflate(WebDialog.getLayout("dalvadex_view_agreement", paramContext), null);
        LayoutParams localLayoutParams = new LayoutParams(-1, -1);
        addView(this.view, localLayoutParams);
        this.agreementLayout = this.view.findViewById(WebDialog.getId("dalvadex_ql_ll_agreement", paramContext));
        this.agreementText = (TextView) this.view.findViewById(WebDialog.getId("dalvadex_ql_tv_agreement", this.mContext));
        this.checkBox = (CheckBox) this.view.findViewById(WebDialog.getId("dalvadex_ql_cb", this.mContext));
        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
                Log.d("check:" + paramBoolean);
                // This also fires when setChecked() changes the state in code, for example after
                // the agreement dialog's button.
                if (paramBoolean) {
                    if (messageListener != null) {
                        messageListener.onSuccess(0, "");
                    }
                } else {
                    if (messageListener != null) {
                        messageListener.onFail("");
                    }
                }
            }
        });
        View.OnClickListener localOnClickListener = new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                // The flag is consumed once. This relies on the link span's onClick having set it
                // before this listener runs for the same tap.
                if (linkClicked) {
                    linkClicked = false;
                } else {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        };
        this.agreementLayout.setOnClickListener(localOnClickListener);
        this.agreementText.setOnClickListener(localOnClickListener);
    }

    /**
     * Hides the whole check box container. The checked state is kept, so isChecked() still reports
     * it.
     */
    public void hideCheckBox() {
        this.view.findViewById(WebDialog.getId("dalvadex_ql_cb_ll", this.mContext)).setVisibility(View.GONE);
    }

    public void showCheckBox() {
        this.view.findViewById(WebDialog.getId("dalvadex_ql_cb_ll", this.mContext)).setVisibility(View.VISIBLE);
    }

    public boolean isChecked() {
        Log.d("isChecked:" + this.checkBox.isChecked());
        return checkBox.isChecked();
    }

    public void setChecked(boolean paramBoolean) {
        this.checkBox.setChecked(paramBoolean);
    }

    /**
     * Keeps the raw HTML for the dialog in showDialog. Each URLSpan is replaced by a UrlClickableSpan over
     * the same range with the same flags.
     */
    public void setText(String paramString, boolean paramBoolean) {
        TextView localTextView = this.agreementText;
        htmlContent = paramString;
        Spanned localSpanned1 = Html.fromHtml(paramString);
        SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder(localSpanned1);
        Log.d(localSpannableStringBuilder.toString());
        URLSpan[] arrayOfURLSpan = localSpannableStringBuilder.getSpans(0, localSpanned1.length(), URLSpan.class);
        int i = arrayOfURLSpan.length;
        // With no links, or an empty string, the loop exits at once and the text is still set.
        for (int j = 0; ; j++) {
            if (j >= i) {
                localTextView.setText(localSpannableStringBuilder);
                // Without LinkMovementMethod the clickable spans would get no taps.
                this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
                return;
            }
            URLSpan localURLSpan = arrayOfURLSpan[j];
            int k = localSpannableStringBuilder.getSpanStart(localURLSpan);
            int m = localSpannableStringBuilder.getSpanEnd(localURLSpan);
            int n = localSpannableStringBuilder.getSpanFlags(localURLSpan);
            localSpannableStringBuilder.setSpan(new UrlClickableSpan(this, localURLSpan), k, m, n);
            localSpannableStringBuilder.removeSpan(localURLSpan);
        }
    }

    public void setText(String paramString) {
        setText(paramString, true);
    }


    /**
     * Color.parseColor throws IllegalArgumentException for an unknown color string. The value is
     * used for link spans and for the dialog.
     */
    public void setClickTextColor(String paramString) {
        this.textColor = Color.parseColor(paramString);
    }

    public void setTextColor(String paramString) {
        if (this.agreementText != null) {
            this.agreementText.setTextColor(Color.parseColor(paramString));
        }
    }

    public void setTextSize(int paramInt) {
        if (this.agreementText != null) {
            this.agreementText.setTextSize((float) paramInt);
        }
    }


    public void showPage(String paramString, Activity paramActivity) {
        Log.d("agreement url:" + paramString);
        PrivacyPolicyTipsDialog.newInstance(paramString).showDialog(paramActivity, "PrivacyPolicyTipsDialog");
    }

    /**
     * If the box is already checked, the given view is clicked at once. Otherwise the agreement
     * dialog decides: accepting clicks the view, declining shows a toast.
     */
    public void showDialog(final View view, final Activity activity) {
        showDialog(activity, new AgreementDialog.OnButtonClickListener() {
            private AgreementTextView agreementView;

            @Override
            public void onButtonClick(boolean skip) {
                if (skip) {
                    view.callOnClick();
                } else {
                    DHUIHelper.ShowToast(activity, WebDialog.getString("dalvadex_agreement_waring_str", activity));
                }
            }
        });
    }

    /**
     * A checked box skips the dialog and reports true. Otherwise the dialog shows htmlContent,
     * which stays null until setText has been called.
     */
    public void showDialog(Activity paramActivity, AgreementDialog.OnButtonClickListener onButtonClickedleListener) {
        if (isChecked()) {
            if (onButtonClickedleListener != null) {
                onButtonClickedleListener.onButtonClick(true);
            }
        } else {
            AgreementDialog dialog = new AgreementDialog();
            dialog.setColor(textColor);
            dialog.setContent(htmlContent);
            dialog.setOnLinkClickListener(new AgreementDialog.OnLinkClickListener() {
                public void onLinkClick(String url) {
                    if (linkClickListener != null) {
                        linkClickListener.onLinkClicked(url);
                    }
                }
            });
            dialog.setOnButtonClickListener(new AgreementDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(boolean paramBoolean) {
                    // The check box is updated before the caller is told, so messageListener fires
                    // first.
                    setChecked(paramBoolean);
                    if (onButtonClickedleListener != null) {
                        onButtonClickedleListener.onButtonClick(paramBoolean);
                    }
                }
            });
            dialog.show(paramActivity.getFragmentManager(), "AgreementDialog");
        }
    }

    /**
     * Same link conversion as setText, but it returns the result without touching the view.
     */
    private CharSequence buildClickableText(String paramString, boolean paramBoolean) {
        Spanned localSpanned = Html.fromHtml(paramString);
        SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder(localSpanned);
        Log.d(localSpannableStringBuilder.toString());
        URLSpan[] arrayOfURLSpan = localSpannableStringBuilder.getSpans(0, localSpanned.length(), URLSpan.class);
        int i = arrayOfURLSpan.length;
        for (int j = 0; ; j++) {
            if (j >= i) {
                return localSpannableStringBuilder;
            }
            URLSpan localURLSpan = arrayOfURLSpan[j];
            int k = localSpannableStringBuilder.getSpanStart(localURLSpan);
            int m = localSpannableStringBuilder.getSpanEnd(localURLSpan);
            int n = localSpannableStringBuilder.getSpanFlags(localURLSpan);
            localSpannableStringBuilder.setSpan(new UrlClickableSpan(this, localURLSpan), k, m, n);
            localSpannableStringBuilder.removeSpan(localURLSpan);
        }
    }

    /**
     * Converts a single URLSpan, keeping its start, end and flags.
     */
    private void applyClickSpan(SpannableStringBuilder paramSpannableStringBuilder, URLSpan paramURLSpan) {
        int i = paramSpannableStringBuilder.getSpanStart(paramURLSpan);
        int j = paramSpannableStringBuilder.getSpanEnd(paramURLSpan);
        int k = paramSpannableStringBuilder.getSpanFlags(paramURLSpan);
        ClickableSpan localUrlClickableSpan = new UrlClickableSpan(this, paramURLSpan);
        paramSpannableStringBuilder.setSpan(localUrlClickableSpan, i, j, k);
        paramSpannableStringBuilder.removeSpan(paramURLSpan);
    }

    public void setOnLinkClickedleListener(OnLinkClickedleListener onLinkClickedleListener) {
        this.linkClickListener = onLinkClickedleListener;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public interface OnLinkClickedleListener {
        void onLinkClicked(String url);
    }
}
