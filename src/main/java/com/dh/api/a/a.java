/*
 * Builds a dialog listing the given pay names as tappable rows, plus a cancel button. The caller
 * sets the pay info, the callback and the server's pay item list through the a(...) setters, then
 * calls a(Activity) to show it. A tap finds the matching pay item, closes the chooser and hands
 * off either to the union from b.i or to a web pay dialog on a link carrying the order.
 */
package com.dh.api.a;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.common.util.ResourceLookup;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.logsdk.log.Log;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHOverseaPayInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.b;

/**
 * The pay-type chooser: one button per pay type the server offered. A type with typeId 0 pays
 * through the union of its name, any other through the web pay dialog on its link. Results go to
 * the callback as onDALVADEXResult(2, 0 = paid | 1 = failed or cancelled, data).
 */
public class a extends BaseDialogFragment {
    private String[] payNames;
    private DHPlatformPayInfo payInfo;
    private IDHSDKCallback payCallback;
    private DHOverseaPayInfo overseaPayInfo;
    /**
     * Set by the first choice or cancel; after that, further taps, the cancel button and back
     * presses do nothing, so at most one of these paths reports.
     */
    private boolean chosen;

    /**
     * A chooser for these pay names, or null when there are none.
     */
    public static a a(String[] payNames) {
        if (payNames == null || payNames.length == 0) {
            return null;
        }
        a dialog = new a();
        dialog.payNames = payNames;
        return dialog;
    }

    /**
     * Must be set before a tap on a web pay type, because payLink reads its fields without a null
     * check.
     */
    public void a(DHPlatformPayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public void a(IDHSDKCallback callback) {
        this.payCallback = callback;
    }

    /**
     * Without this list every tap fails with "no pay type", because findItem then returns null.
     */
    public void a(DHOverseaPayInfo overseaPayInfo) {
        this.overseaPayInfo = overseaPayInfo;
    }

    /**
     * Shows the chooser.
     */
    public void a(Activity activity) {
        showDialog(activity, "paylist");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceLookup.getLayout("dh_pay_list_dialog", mActivity), container, false);
        LinearLayout list = (LinearLayout) view.findViewById(ResourceLookup.getId("dh_pay_list", mActivity));
        for (int i = 0; i < payNames.length; i++) {
            // Copied into a final local so that each row's listener keeps its own position in
            // payNames.
            final int index = i;
            View item = inflater.inflate(ResourceLookup.getLayout("dh_pay_list_item", mActivity), list, false);
            TextView title = (TextView) item.findViewById(ResourceLookup.getId("dh_pay_item_title", mActivity));
            title.setText(payNames[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(index);
                }
            });
            list.addView(item);
        }
        view.findViewById(ResourceLookup.getId("dh_pay_cancel_btn", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing does not call onCancel, so the cancel is reported here before the
                // dialog closes.
                cancelled();
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached on a back press or a touch outside the dialog.
        cancelled();
    }

    private void cancelled() {
        if (!chosen) {
            chosen = true;
            report(1, "pay cancel");
        }
    }

    private void choose(int index) {
        if (chosen) {
            return;
        }
        chosen = true;
        // The activity is read before dismissing and is then used to start the union payment or to
        // show the web dialog.
        final Activity activity = mActivity;
        dismissAllowingStateLoss();
        DHOverseaPayInfo.PayItem item = findItem(index);
        if (item == null) {
            // A name with no matching item in the server list is reported as a failure that names
            // that pay type.
            report(1, "no pay type " + payNames[index]);
            return;
        }
        Log.d("pay type chosen: " + item.payName + " typeId " + item.typeId);
        if (item.typeId == 0) {
            IDHPlatformUnion union = b.i(item.payName);
            // A null result from b.i is reported as a failure, and no payment starts.
            if (union == null) {
                report(1, "no pay union for " + item.payName);
            } else {
                union.pay(activity, payInfo, payCallback);
            }
        } else {
            final com.dh.api.a.b dialog = com.dh.api.a.b.d(payLink(activity, item.linkUrl));
            dialog.setDALVADEXCallback(new IDHSDKCallback() {
                @Override
                public void onDALVADEXResult(int requestCode, int resultCode, String resultJson) {
                    // Both the done code and the word "success" in the JSON are needed; a done
                    // result whose JSON lacks that word is reported as a failure, with the JSON
                    // appended.
                    if (resultCode == com.dh.api.a.b.RESULT_DONE && resultJson.contains("success")) {
                        report(0, resultJson);
                    } else {
                        report(1, "pay error " + resultJson);
                    }
                    // The web dialog is closed after any result, paid or not.
                    dialog.dismissAllowingStateLoss();
                }
            });
            dialog.showDialog(activity, "hpay");
        }
    }

    // payNames keeps the order of the (sorted) payList; a name is looked up when the two differ.
    private DHOverseaPayInfo.PayItem findItem(int index) {
        if (overseaPayInfo == null || overseaPayInfo.payList == null) {
            return null;
        }
        // Takes the fast path when the list entry at the same index has the same name. Otherwise
        // the first item with that name wins, so payNames [x, y] against payList [y, x] finds x at
        // list position 1 by scanning.
        if (index < overseaPayInfo.payList.size()
                && payNames[index].equals(overseaPayInfo.payList.get(index).payName)) {
            return overseaPayInfo.payList.get(index);
        }
        for (DHOverseaPayInfo.PayItem item : overseaPayInfo.payList) {
            if (payNames[index].equals(item.payName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The pay page's link with the order in its query.
     */
    private String payLink(Activity activity, String linkUrl) {
        // Uri.Builder query-encodes each value and adds it after any query the link already has;
        // token and gameId come from the cache, and platformId is always "1".
        Uri.Builder builder = Uri.parse(linkUrl).buildUpon()
                .appendQueryParameter("token", CacheManager.getString("token"))
                .appendQueryParameter("areaId", String.valueOf(payInfo.getAreaId()))
                .appendQueryParameter("userId", payInfo.getUid())
                .appendQueryParameter("userName", payInfo.getUname())
                .appendQueryParameter("roleId", payInfo.getRoleId())
                .appendQueryParameter("proId", payInfo.getProId())
                .appendQueryParameter("proName", payInfo.getProName())
                .appendQueryParameter("price", String.valueOf(payInfo.getPrice()))
                .appendQueryParameter("memo", payInfo.getMemo())
                .appendQueryParameter("remark", payInfo.getRemark())
                .appendQueryParameter("channel", b.n(activity))
                .appendQueryParameter("proNum", String.valueOf(payInfo.getProNum()))
                .appendQueryParameter("gameId", CacheManager.getString("dh_appId"))
                .appendQueryParameter("region", String.valueOf(payInfo.getRegion()))
                .appendQueryParameter("currency", payInfo.getCurrency())
                .appendQueryParameter("platformId", "1")
                .appendQueryParameter("sdkMemo", payInfo.getSdk_memo())
                .appendQueryParameter("cpOrderId", payInfo.getCpOrderId());
        return builder.build().toString();
    }

    private void report(int resultCode, String data) {
        // With no callback set, every result is dropped without notice.
        if (payCallback != null) {
            payCallback.onDALVADEXResult(2, resultCode, data);
        }
    }
}
