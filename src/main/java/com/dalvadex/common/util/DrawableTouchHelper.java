/*
 * Shows or hides the left and right compound drawables of a TextView and reports taps that land on
 * them. The constructor or bindTextView snapshots the current drawables as the set to restore, and
 * a flag array records which are hidden. A touch listener, attached when a click listener is set,
 * tests where the finger lifts.
 */
package com.dalvadex.common.util;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.dh.logsdk.log.Log;

public final class DrawableTouchHelper {
	private int LEFT;
	private int RIGHT;
	private OnDrawableClickListener listener;
	private TextView textView;
	/**
	 * Indexed like getCompoundDrawables (0 left, 1 top, 2 right, 3 bottom); true means that
	 * drawable is currently hidden.
	 */
	private boolean[] hiddenFlags;
	private Drawable[] savedDrawables;
	
	public interface OnDrawableClickListener {
		public void onLeft(View view, Drawable left);
		public void onRight(View view, Drawable right);
		
		public static final int DEFAULT_CODE = 101;
	}

	public DrawableTouchHelper() {

	}

	public DrawableTouchHelper(TextView textView) {
		this.textView = textView;
		this.hiddenFlags = new boolean[4];
		this.savedDrawables = textView.getCompoundDrawables();
		
	}

	private void setLeftDrawableVisible(boolean show) {
		// Acts only on a real change, that is showing a hidden drawable or hiding a visible one;
		// repeating the current state does nothing.
		if (show == hiddenFlags[0]) {
			Drawable drawable = null;
			if (show) {
				drawable = savedDrawables[0];
			}
			textView.setCompoundDrawables(drawable, savedDrawables[1], savedDrawables[2], savedDrawables[3]);
			hiddenFlags[0] = !show;
		}
	}
	
	public void setRightDrawableVisible(boolean show) {
		if (show == hiddenFlags[2]) {
			Drawable drawable = null;
			if (show) {
				drawable = savedDrawables[2];
			}
			textView.setCompoundDrawables(savedDrawables[0], savedDrawables[1], drawable, savedDrawables[3]);
			hiddenFlags[2] = !show;
		}
	}

	/**
	 * Needs a TextView from the one-argument constructor or bindTextView, because the default
	 * constructor leaves it null.
	 */
	public final void setOnDrawableClickListener(OnDrawableClickListener clickListener) {
		listener = clickListener;
		textView.setOnTouchListener(touchListener);
	}

	public final void bindTextView(TextView textView, OnDrawableClickListener clickListener) {
		this.textView = textView;
		this.listener = clickListener;
		this.textView.setOnTouchListener(touchListener);
		this.hiddenFlags = new boolean[4];
		this.savedDrawables = textView.getCompoundDrawables();
	}

	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public final boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				if (listener != null) {

					Drawable leftDrawable = textView.getCompoundDrawables()[0];
					// The right-hand test uses view width minus drawable width, right padding and
					// drawable padding, so 300 - 40 - 10 - 8 gives a hit for x >= 242.
					Drawable rightDrawable = textView.getCompoundDrawables()[2];
					// A left hit needs x within drawable width plus left padding and drawable
					// padding, so 40 + 10 + 8 gives x <= 58; the left test is checked first when
					// both match.
					if ((leftDrawable != null) && (event.getX() <= leftDrawable.getBounds().width() + textView.getPaddingLeft() + textView.getCompoundDrawablePadding())) {
						listener.onLeft(view, leftDrawable);
						Log.d("width():" + leftDrawable.getBounds().width());
						break;
					} else if ((rightDrawable != null) && (event.getX() >= textView.getRight() - textView.getLeft() - rightDrawable.getBounds().width() - textView.getPaddingRight() - textView.getCompoundDrawablePadding())) {
						listener.onRight(view, rightDrawable);
						Log.d("width():" + rightDrawable.getBounds().width());
						break;
					} else {
						break;
					}
				}
				break;
			}
			
			// Returning false leaves the event unconsumed, so the TextView still receives it.
			return false;
		}
	};
}
