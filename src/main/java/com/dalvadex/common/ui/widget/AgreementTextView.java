/*
 * Shows a line of agreement HTML beside a checkbox, turns its links into clickable spans, and
 * gates an action on the user's consent. Tapping the row or the text flips the box, and each
 * change is reported to the MessageListener as onSuccess or onFail. When a link is tapped,
 * UrlClickableSpan sets linkClicked, so the next click handled by the toggle listener only clears
 * the flag and leaves the box as it is. showDialog reports agreement at once if the box is ticked.
 * Otherwise it opens an AgreementDialog built from the HTML kept by setText, and the user's answer
 * is written back to the box.
 */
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

public class AgreementTextView extends LinearLayout {

    private TextView agreementText;
    private CheckBox checkBox;
    private View agreementLayout;
    /**
     * Set by UrlClickableSpan.onClick and cleared by the next toggle click, so a link tap does not
     * also flip the checkbox.
     */
    boolean linkClicked;
    /**
     * Zero means unset: UrlClickableSpan then keeps its own built-in color. A color string that
     * parses to 0, such as "#00000000", counts as unset too.
     */
    int textColor = 0;//链接颜色
    private Context mContext;
    private View view;
    /**
     * Package-visible so UrlClickableSpan can forward tapped URLs. It also receives URLs from
     * links clicked inside the AgreementDialog.
     */
    OnLinkClickedListener linkClickListener;
    private MessageListener messageListener;
    /**
     * Raw HTML from the last setText call. It is null until then and is passed to AgreementDialog
     * as its content.
     */
    private String htmlContent;

    public AgreementTextView(Context context) {
        super(context);
        initView(context);
    }

    public AgreementTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AgreementTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        // Inflated without a parent and then added with MATCH_PARENT for both width and
        // height, so it fills this layout.
        this.view = LayoutInflater.from(context).inflate(WebDialog.getLayout("dalvadex_view_agreement", context), null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(this.view, params);
        this.agreementLayout = this.view.findViewById(WebDialog.getId("dalvadex_ql_ll_agreement", context));
        this.agreementText = (TextView) this.view.findViewById(WebDialog.getId("dalvadex_ql_tv_agreement", this.mContext));
        this.checkBox = (CheckBox) this.view.findViewById(WebDialog.getId("dalvadex_ql_cb", this.mContext));
        // Every real change of state reaches the listener, whether it comes from a tap, setChecked
        // or the dialog's answer: checked gives onSuccess(0, ""), unchecked gives onFail("").
        // Setting the box to its current value fires nothing.
        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("check:" + isChecked);
                if (isChecked) {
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
        // Shared by the whole row and the text, so tapping either toggles the box. A click that
        // follows a link tap only resets linkClicked.
        View.OnClickListener toggleListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (linkClicked) {
                    linkClicked = false;
                } else {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        };
        this.agreementLayout.setOnClickListener(toggleListener);
        this.agreementText.setOnClickListener(toggleListener);
    }

    /**
     * Hides the checkbox's container, not only the box. isChecked still reports the box's state,
     * and showDialog still consults it.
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

    public void setChecked(boolean checked) {
        this.checkBox.setChecked(checked);
    }

    /**
     * Keeps the raw HTML for the dialog in showDialog. Each URLSpan is replaced by a UrlClickableSpan over
     * the same range with the same flags.
     */
    public void setText(String html, boolean unused) {
        htmlContent = html;
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        Log.d(builder.toString());
        // The spans are collected once before the loop, so swapping them inside it does not
        // disturb the iteration.
        URLSpan[] urlSpans = builder.getSpans(0, spanned.length(), URLSpan.class);
        // With no links, or an empty string, the loop does nothing and the text is still set.
        for (URLSpan urlSpan : urlSpans) {
            int start = builder.getSpanStart(urlSpan);
            int end = builder.getSpanEnd(urlSpan);
            int flags = builder.getSpanFlags(urlSpan);
            builder.setSpan(new UrlClickableSpan(this, urlSpan), start, end, flags);
            builder.removeSpan(urlSpan);
        }
        this.agreementText.setText(builder);
        // LinkMovementMethod routes taps on the spans to UrlClickableSpan.onClick. Without it, the
        // links would not respond.
        this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setText(String html) {
        setText(html, true);
    }


    public void setClickTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. The value
        // is read by UrlClickableSpan each time it draws and by showDialog when it builds the
        // dialog.
        this.textColor = Color.parseColor(color);
    }

    public void setTextColor(String color) {
        if (this.agreementText != null) {
            this.agreementText.setTextColor(Color.parseColor(color));
        }
    }

    public void setTextSize(int size) {
        if (this.agreementText != null) {
            this.agreementText.setTextSize(size);
        }
    }


    public void showPage(String url, Activity activity) {
        Log.d("agreement url:" + url);
        // Logs the URL, then shows it in a PrivacyPolicyTipsDialog tagged with that class name.
        PrivacyPolicyTipsDialog.newInstance(url).showDialog(activity, "PrivacyPolicyTipsDialog");
    }

    /**
     * Guards an action behind consent. On agreement, the given view's click handler runs through
     * callOnClick; otherwise a warning toast is shown.
     */
    public void showDialog(final View view, final Activity activity) {
        showDialog(activity, new AgreementDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(boolean agreed) {
                if (agreed) {
                    view.callOnClick();
                } else {
                    DHUIHelper.ShowToast(activity, WebDialog.getString("dalvadex_agreement_waring_str", activity));
                }
            }
        });
    }

    public void showDialog(Activity activity, AgreementDialog.OnButtonClickListener buttonListener) {
        // When the box is already ticked, the listener is told true at once and no dialog appears.
        // A null listener is allowed in both branches.
        if (isChecked()) {
            if (buttonListener != null) {
                buttonListener.onButtonClick(true);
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
                public void onButtonClick(boolean agreed) {
                    // The answer is written to the checkbox first, so MessageListener fires on a
                    // change before buttonListener runs.
                    setChecked(agreed);
                    if (buttonListener != null) {
                        buttonListener.onButtonClick(agreed);
                    }
                }
            });
            dialog.show(activity.getFragmentManager(), "AgreementDialog");
        }
    }

    /**
     * Does the same URLSpan swap as setText but returns the text instead of showing it, and does
     * not store the HTML.
     */
    private CharSequence buildClickableText(String html, boolean unused) {
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        Log.d(builder.toString());
        URLSpan[] urlSpans = builder.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            int start = builder.getSpanStart(urlSpan);
            int end = builder.getSpanEnd(urlSpan);
            int flags = builder.getSpanFlags(urlSpan);
            builder.setSpan(new UrlClickableSpan(this, urlSpan), start, end, flags);
            builder.removeSpan(urlSpan);
        }
        return builder;
    }

    /**
     * Swaps one URLSpan for a UrlClickableSpan over the same range, with the same flags.
     */
    private void applyClickSpan(SpannableStringBuilder builder, URLSpan urlSpan) {
        int start = builder.getSpanStart(urlSpan);
        int end = builder.getSpanEnd(urlSpan);
        int flags = builder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new UrlClickableSpan(this, urlSpan);
        builder.setSpan(clickableSpan, start, end, flags);
        builder.removeSpan(urlSpan);
    }

    public void setOnLinkClickedListener(OnLinkClickedListener listener) {
        this.linkClickListener = listener;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Receives the URL of a tapped link, whether it was tapped in the inline text or in the
     * agreement dialog.
     */
    public interface OnLinkClickedListener {
        void onLinkClicked(String url);
    }
}
