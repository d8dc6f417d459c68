/*
 * Parses an HTML string into styled text and lays a UrlClickSpan over the range of each link,
 * keeping that link's span flags.
 */
package com.dalvadex.common.util;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;

import com.dh.logsdk.log.Log;

public final class HtmlLinkHelper {
	
	private static CharSequence toClickableHtml(String htmlString) {
		Spanned htmlSpan = Html.fromHtml(htmlString);
		SpannableStringBuilder builder = new SpannableStringBuilder(htmlSpan);
		Log.d(builder.toString());
		URLSpan[] urlSpans = builder.getSpans(0, htmlSpan.length(), URLSpan.class);
		for (URLSpan urlSpan : urlSpans) {
			Log.d(urlSpan.toString());
			makeSpanClickable(builder, urlSpan);
		}
		return builder;
	}
	
	private static void makeSpanClickable(SpannableStringBuilder builder, URLSpan urlSpan) {
		int start = builder.getSpanStart(urlSpan);
		int end = builder.getSpanEnd(urlSpan);
		int flags = builder.getSpanFlags(urlSpan);
		ClickableSpan clickableSpan = new UrlClickSpan(urlSpan);
		// The original URLSpan stays in place, and the new span covers the same start and end with
		// the same flags.
		builder.setSpan(clickableSpan, start, end, flags);
	}
	

}
