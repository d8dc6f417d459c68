/*
 * Routes a payment request to one of several pay channels chosen from a server list. intercepor
 * parses and checks the pay info, then asks the SDK config for the available pay types. On a
 * non-empty list it sorts the items by their sort field and either pays directly (one item) or
 * shows a chooser (several). A single item with typeId 0 is paid through the IDHPlatformUnion that
 * b.i returns; any other single item opens a web dialog with the order fields in its URL. An
 * empty, unparseable or failed pay-type response falls back to payOld, which pays through the
 * union passed into intercepor, and results reach the caller through IDHSDKCallback.
 */
package com.dh.platform.channel.otherpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dh.api.a.a;
import com.dh.api.base.DHBaseInterface;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHOverseaPayInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.b;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;
import java.util.Comparator;

public class DHPlatform2otherpay implements DHBaseInterface {
    /**
     * Set from obj on every intercepor call, so obj must be an IDHPlatformUnion; payOld uses the
     * most recent one.
     */
    IDHPlatformUnion mPlatformUnion;
    /**
     * Holds the callback from the latest intercepor call; the web-dialog result, the chooser and
     * payOld report through it.
     */
    private IDHSDKCallback mDalvadexCallback;
    private Activity mActivity;

    public String sdkVersion() {
        return "v1.0.3";
    }

    @Override
    public void intercepor(Context context, Object obj, String method, final IDHSDKCallback dalvadexCallback, int requestCode, int returnCode, final String data) {
        mPlatformUnion = (IDHPlatformUnion) obj;
        // A null parse result is reported with the caller's own requestCode, while every check
        // below reports with requestCode 2.
        final DHPlatformPayInfo dhPlatformPayInfo = DHJsonUtils.fromJson(data, DHPlatformPayInfo.class);
        if (dhPlatformPayInfo == null) {
            if (dalvadexCallback != null) {
                dalvadexCallback.onDALVADEXResult(requestCode, 1, "dhPlatformPayInfo is null");
            }
            return;
        } else {
            if (dhPlatformPayInfo != null) {
                // An areaId of 0 is treated as missing.
                if (dhPlatformPayInfo.getAreaId() == 0) {
                    if (dalvadexCallback != null) {
                        dalvadexCallback.onDALVADEXResult(2, 1, "fail to get pay info");
                    }
                    Log.e("payinfo : areaId error");
                    return;
                }
            }
            if (dhPlatformPayInfo != null) {
                if (TextUtils.isEmpty(dhPlatformPayInfo.getRoleId())) {
                    if (dalvadexCallback != null) {
                        dalvadexCallback.onDALVADEXResult(2, 1, "fail to get pay info");
                    }
                    Log.e("payinfo : roleId error");
                    return;
                }
            }
            if (dhPlatformPayInfo != null) {
                if (TextUtils.isEmpty(dhPlatformPayInfo.getCurrency())) {
                    if (dalvadexCallback != null) {
                        dalvadexCallback.onDALVADEXResult(2, 1, "fail to get pay info");
                    }
                    Log.e("payinfo : currency error");
                    return;
                }
            }
            // A missing area id, role id, currency or uid, or a price of zero or below, stops the flow
            // here. These failures report requestCode 2.
            if (dhPlatformPayInfo == null || DHTextUtils.isEmpty(dhPlatformPayInfo.getUid()) || dhPlatformPayInfo.getPrice() <= 0) {
                if (dalvadexCallback != null) {
                    dalvadexCallback.onDALVADEXResult(2, 1, "fail to get pay info");
                }
                return;
            }
        }
        // context must be an Activity, or the cast throws ClassCastException. Both fields are
        // overwritten on each call, so overlapping payments share the latest activity and
        // callback.
        mActivity = (Activity) context;
        mDalvadexCallback = dalvadexCallback;
        // dhPlatformPayInfo and data are captured so both response branches can fall back to
        // payOld.
        DHHttpCallBack<String> payCallBack = new DHHttpCallBack<String>(mActivity, "dh_handling") {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Log.d(result);

                Gson gson = new Gson();

                try {
                    DHOverseaPayInfo payInfo = gson.fromJson(result, DHOverseaPayInfo.class);
                    if (payInfo != null && payInfo.payList != null && payInfo.payList.size() > 0) {
                        //对paylist 排序
                        Collections.sort(payInfo.payList, new ComparatorPayItem());
                        // 只有一个，直接支付
                        if (payInfo.payList.size() == 1) {
                            // A typeId of 0 sends the order to the union looked up by payName. A
                            // null lookup reports "no pay union" with returnCode 1, and only when
                            // mDalvadexCallback is set.
                            if (payInfo.payList.get(0).typeId == 0) {
                                IDHPlatformUnion union = b.i(payInfo.payList.get(0).payName);
                                if (union != null) {
                                    union.pay(mActivity, dhPlatformPayInfo, dalvadexCallback);
                                } else if (mDalvadexCallback != null) {
                                    mDalvadexCallback.onDALVADEXResult(2, 1, "no pay union for " + payInfo.payList.get(0).payName);
                                }
                            } else {
                                // The query fields are appended straight after linkUrl, each
                                // starting with '&'. Text values go through Uri.encode, while
                                // areaId, price, proNum and region are added as they are, and
                                // sign, Ip and cpOrderId are left empty.
                                String linkUrl = payInfo.payList.get(0).linkUrl + "&token=" + Uri.encode(CacheManager.getString("token")) + "&areaId=" + dhPlatformPayInfo.getAreaId()
                                        + "&userId=" + Uri.encode(dhPlatformPayInfo.getUid()) + "&userName=" + Uri.encode(dhPlatformPayInfo.getUname()) + "&roleId=" + Uri.encode(dhPlatformPayInfo.getRoleId())
                                        + "&proId=" + Uri.encode(dhPlatformPayInfo.getProId()) + "&proName=" + Uri.encode(dhPlatformPayInfo.getProName()) + "&price=" + dhPlatformPayInfo.getPrice()
                                        + "&memo=" + Uri.encode(dhPlatformPayInfo.getMemo()) + "&remark=" + Uri.encode(dhPlatformPayInfo.getRemark()) + "&channel=" + Uri.encode(b.n(mActivity))
                                        + "&proNum=" + dhPlatformPayInfo.getProNum() + "&gameId=" + Uri.encode(CacheManager.getString("dh_appId")) + "&region=" + dhPlatformPayInfo.getRegion() + "&country=vietnam"
                                        + "&currency=" + Uri.encode(dhPlatformPayInfo.getCurrency()) + "&sign=" + "&Ip=" + "&platformId=1" + "&sdkMemo=" + Uri.encode(dhPlatformPayInfo.getSdk_memo())
                                        + "&cpOrderId=" + "";

                                final com.dh.api.a.b dialog = com.dh.api.a.b.d(linkUrl);
                                dialog.showDialog(mActivity, "hpay");

                                dialog.setDALVADEXCallback(new IDHSDKCallback() {
                                    @Override
                                    @SuppressLint("NewApi")
                                    public void onDALVADEXResult(int requestCode, int resultCode, String resultJson) {
                                        Log.d("result " + requestCode + " " + resultCode + "  " + resultJson);
                                        // Only resultCode 100 with "success" in the JSON reports
                                        // returnCode 0. Every other outcome reports 1 with the
                                        // JSON appended, and the dialog is dismissed in every
                                        // case.
                                        if (resultCode == 100) {
                                            if (resultJson.contains("success")) {
                                                if (mDalvadexCallback != null) {
                                                    mDalvadexCallback.onDALVADEXResult(2, 0, resultJson);
                                                }
                                            } else {
                                                if (mDalvadexCallback != null) {
                                                    mDalvadexCallback.onDALVADEXResult(2, 1, "pay error " + resultJson);
                                                }
                                            }
                                        } else {
                                            if (mDalvadexCallback != null) {
                                                mDalvadexCallback.onDALVADEXResult(2, 1, "pay error " + resultJson);
                                            }
                                        }
                                        dialog.dismiss();
                                    }
                                });
                            }
                            //多个
                        } else {
                            // types keeps the sorted order, so index i in types matches payList
                            // item i.
                            String[] types = new String[payInfo.payList.size()];
                            for (int i = 0; i < payInfo.payList.size(); i++) {
                                types[i] = payInfo.payList.get(i).payName;
                                Log.d("server p " + types[i] + ":" + payInfo.payList.get(i).rebateIcon);
                            }
                            // The chooser receives mDalvadexCallback, the field, rather than the
                            // per-call parameter.
                            showPayList(mActivity, dhPlatformPayInfo, types, payInfo, mDalvadexCallback);
                        }
                    } else {
                        // A null response, a null payList or an empty list falls back to payOld.
                        Log.d("DHOverseaPayInfo payInfo is null");
                        payOld(mActivity, dhPlatformPayInfo, mDalvadexCallback, data);
                    }
                } catch (JsonSyntaxException e) {
                    // Malformed JSON also falls back to payOld rather than failing the payment.
                    Log.d("json error " + e.toString());
                    payOld(mActivity, dhPlatformPayInfo, mDalvadexCallback, data);
                }

            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String msg) {
                super.onFailure(throwable, errorNo, msg);
                // A failed pay-type request also falls back to payOld after the base class handles
                // the failure.
                payOld(mActivity, dhPlatformPayInfo, mDalvadexCallback, data);
            }
        };
        // The request is issued first, and onStart is called on the callback only afterwards.
        DHPlatform.getInstance().getSDKCfg().getPayTypes(mActivity, dhPlatformPayInfo, payCallBack);
        payCallBack.onStart();

    }

    private void payOld(Activity activity, final DHPlatformPayInfo dhPlatformPayInfo, final IDHSDKCallback dalvadexCallback, String data) {
        // The wrapper forwards only results with requestCode 2 and drops any other request codes
        // the union reports.
        final IDHSDKCallback callback = new IDHSDKCallback() {
            @Override
            public void onDALVADEXResult(int requestCode, int returnCode, String data) {
                if (requestCode == 2 && dalvadexCallback != null) {
                    dalvadexCallback.onDALVADEXResult(requestCode, returnCode, data);
                }
            }
        };
        // pay runs on the UI thread of mActivity. The union keeps the unfiltered callback through
        // setDALVADEXCallback, while pay itself gets the filtered wrapper.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlatformUnion.setDALVADEXCallback(dalvadexCallback);
                mPlatformUnion.pay(mActivity, dhPlatformPayInfo, callback);
            }
        });
    }

    // 实现弹窗
    private void showPayList(Activity activity, DHPlatformPayInfo dalvadexPayInfo, String[] paytypes, DHOverseaPayInfo oPayInfo, IDHSDKCallback callback) {
        // When a.a returns null, nothing is shown and the callback is never invoked.
        a payListDialog = a.a(paytypes);
        if (payListDialog != null) {
            payListDialog.a(dalvadexPayInfo);
            payListDialog.a(callback);
            payListDialog.a(oPayInfo);

            payListDialog.a(activity);
        }
    }

    /**
     * Orders pay items ascending by sort, so sort values 3, 1, 2 become 1, 2, 3. Items with equal
     * sort keep their server order because Collections.sort is stable.
     */
    public class ComparatorPayItem implements Comparator<DHOverseaPayInfo.PayItem> {
        public int compare(DHOverseaPayInfo.PayItem obj1, DHOverseaPayInfo.PayItem obj2) {
            //升序
            return obj1.sort - obj2.sort;
        }
    }
}
