package com.dh.platform.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Size conversions and window sizing.
 */
public class ScreenUtil {
    /** Design sizes in px are given for a screen whose short side is this many px. */
    private static final float DESIGN_SHORT_SIDE = 1080f;

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A design size in px turned into px of this screen, scaled by its short side.
     */
    public static int px2abpx(Context context, float px) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        return (int) (px * shortSide / DESIGN_SHORT_SIDE + 0.5f);
    }

    public static void setSize(Activity activity, float widthScale, float heightScale) {
        setSize(activity, widthScale, heightScale, false);
    }

    /**
     * Sizes the activity's window. In portrait the width scale applies to the long side of the
     * screen and the height scale to the short side; in landscape the other way round.
     */
    public static void setSize(Activity activity, float widthScale, float heightScale, boolean landscape) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.width = (int) ((landscape ? shortSide : longSide) * widthScale);
        params.height = (int) ((landscape ? longSide : shortSide) * heightScale);
        activity.getWindow().setAttributes(params);
    }
}
