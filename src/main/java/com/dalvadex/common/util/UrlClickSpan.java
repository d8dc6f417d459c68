/*
 * A link span that draws its text in mid grey without underline and, on click, only logs the
 * wrapped link's URL.
 */
package com.dalvadex.common.util;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.dh.logsdk.log.Log;

final class UrlClickSpan extends ClickableSpan {
	
	private final URLSpan span;
	
	UrlClickSpan(URLSpan span) {
		this.span = span;
	}

	@Override
	public final void updateDrawState(TextPaint ds) {
		// The superclass applies link colour and underline first, and the two lines below override
		// both.
		super.updateDrawState(ds);
		ds.setColor(Color.rgb(0xa7, 0xa7, 0xa7));
		ds.setUnderlineText(false);
	}

	@Override
	public final void onClick(View widget) {
		Log.d("URL-click:" + span.getURL());
	}
	
}
