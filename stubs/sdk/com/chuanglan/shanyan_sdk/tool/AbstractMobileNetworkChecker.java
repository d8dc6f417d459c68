/* Stand-in for the Shanyan one-tap login SDK's AbstractMobileNetworkChecker: the hook that may switch the app onto mobile data before a number pre-fetch. */
package com.chuanglan.shanyan_sdk.tool;

import android.content.Context;

public abstract class AbstractMobileNetworkChecker {
    public abstract void checkMobileNetwork(Context ctx, boolean atm_h1, int atm_h4, long curr_pre_end);
}
