/*
 * A link span that AgreementTextView puts in place of each URLSpan. It draws the link without an
 * underline, in the view's textColor, or in a fixed color when that value is 0. On click, it sets
 * the view's linkClicked flag so the row toggle skips that click, then forwards the URL to the
 * view's link listener.
 */
package com.dalvadex.common.ui.widget;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.dh.logsdk.log.Log;

class UrlClickableSpan extends ClickableSpan {
    private AgreementTextView agreementView;
    private final URLSpan urlSpan;

    UrlClickableSpan(AgreementTextView agreementView, URLSpan urlSpan) {
        this.agreementView = agreementView;
        this.urlSpan = urlSpan;
    }

    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(Color.parseColor("#f68900"));
        if (this.agreementView.textColor != 0) {
            ds.setColor(this.agreementView.textColor);
        }
        ds.setUnderlineText(false);
    }

    public void onClick(View widget) {
        this.agreementView.linkClicked = true;
        Log.d("URL-click:" + this.urlSpan.getURL());
        if (agreementView.linkClickListener != null) {
            agreementView.linkClickListener.onLinkClicked(this.urlSpan.getURL());
        }
    }
}
