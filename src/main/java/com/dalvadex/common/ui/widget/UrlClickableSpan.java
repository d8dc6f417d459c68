package com.dalvadex.common.ui.widget;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.dh.logsdk.log.Log;

/**
 * Colors a link and routes its clicks to the owning AgreementTextView's listener.
 */
class UrlClickableSpan extends ClickableSpan {
    private AgreementTextView agreementView;
    private final URLSpan urlSpan;

    UrlClickableSpan(AgreementTextView paramHtmlEditView, URLSpan urlSpan) {
        this.agreementView = paramHtmlEditView;
        this.urlSpan = urlSpan;
    }

    public void updateDrawState(TextPaint paramTextPaint) {
        super.updateDrawState(paramTextPaint);
        // The fixed default applies unless textColor is non-zero. The underline that super turns
        // on is removed afterwards.
        paramTextPaint.setColor(Color.parseColor("#f68900"));
        if (this.agreementView.textColor != 0) {
            paramTextPaint.setColor(this.agreementView.textColor);
        }
        paramTextPaint.setUnderlineText(false);
    }

    public void onClick(View paramView) {
        // Set before notifying, so the text view's own click for this tap is swallowed.
        this.agreementView.linkClicked = true;
        Log.d("URL-click:" + this.urlSpan.getURL());
        if (agreementView.linkClickListener != null) {
            agreementView.linkClickListener.onLinkClicked(this.urlSpan.getURL());
        }
    }
}
