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

    /**
     * Sizes the activity's window to these fractions of the current display's width and height.
     */
    public static void setSize(Activity activity, float widthScale, float heightScale) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.width = (int) (dm.widthPixels * widthScale);
        params.height = (int) (dm.heightPixels * heightScale);
        activity.getWindow().setAttributes(params);
    }

    /**
     * As setSize(activity, widthScale, heightScale): the display metrics already follow the
     * orientation, so the landscape flag needs no other handling.
     */
    public static void setSize(Activity activity, float widthScale, float heightScale, boolean landscape) {
        setSize(activity, widthScale, heightScale);
    }
}
