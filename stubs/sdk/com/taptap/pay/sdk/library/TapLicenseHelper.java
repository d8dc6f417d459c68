/*
 * Stand-in for the TapTap licence SDK's TapLicenseHelper: the check ALWAYS refuses. It never reports
 * a licence; it shows a dialog the player cannot dismiss ("未获得正版授权") whose only button
 * closes the activity. The second argument is accepted but the refusal is the same either way.
 */
package com.taptap.pay.sdk.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class TapLicenseHelper {

    public static void check(final Activity activity, boolean option) {
        Log.w("TapLicenseHelper", "licence check: refused (no licence for this game)");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("TapTap 正版验证")
                        .setMessage("未获得正版授权，无法继续游戏。")
                        .setCancelable(false)
                        .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                        .show();
            }
        });
    }
}
