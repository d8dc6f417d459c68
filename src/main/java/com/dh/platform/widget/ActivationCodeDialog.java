/*
 * A dialog fragment that collects an activation code, posts it with the login's uid and token and
 * the app and channel ids, and reports the outcome to an optional DialogCallBack. The submit
 * button sends a trimmed, non-empty code. A reply with result 1 dismisses the dialog and calls
 * onSuccess. Other replies and network failures only show a message and leave the dialog open for
 * another try. The cancel button and a system cancel call onFail, and the answered flag lets at
 * most one of onSuccess or onFail through per dialog.
 */
package com.dh.platform.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvadex.common.base.BaseDialogFragment;
import com.dalvadex.common.util.ResourceLookup;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.LoginReturn;
import com.dh.platform.utils.PlatformUtils;
import com.dh.server.DHUrl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks for the activation code of an account that is not activated yet and sends it to the server
 * (action=activatecode on the login-check URL). onSuccess once the server accepts a code, onFail
 * when the player gives up.
 */
public class ActivationCodeDialog extends BaseDialogFragment {

    public interface DialogCallBack {
        void onSuccess();

        void onFail();
    }

    private LoginReturn loginReturn;
    private DialogCallBack dialogCallBack;
    /**
     * Set by whichever of succeed or fail runs first; every later call to either returns at once.
     */
    private boolean answered;

    public static ActivationCodeDialog newInstance(LoginReturn loginReturn) {
        ActivationCodeDialog dialog = new ActivationCodeDialog();
        // A null login is replaced by an empty one, so submit can read its accountid and token and
        // send empty strings for the missing values.
        dialog.loginReturn = loginReturn == null ? new LoginReturn() : loginReturn;
        return dialog;
    }

    public void setDialogCallBack(DialogCallBack callBack) {
        this.dialogCallBack = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceLookup.getLayout("dh_activation_code_dialog", mActivity), container, false);
        final EditText input = (EditText) view.findViewById(ResourceLookup.getId("dh_activation_code_input", mActivity));
        view.findViewById(ResourceLookup.getId("dh_activation_code_submit", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = input.getText().toString().trim();
                // The code is trimmed first, so input made only of spaces counts as empty and
                // shows a toast without any request.
                if (code.length() == 0) {
                    DHUIHelper.ShowToast(mActivity, ResourceLookup.getString("dh_activation_code_empty", mActivity));
                } else {
                    submit(code);
                }
            }
        });
        view.findViewById(ResourceLookup.getId("dh_activation_code_cancel", mActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fail is called before dismissing, and the answered flag keeps a later onCancel
                // from reporting a second failure.
                fail();
                dismissDialog();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        fail();
    }

    private void submit(String code) {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "activatecode");
        params.put("appid", DHFramework.getInstance().getConf(mActivity).DATA.getInt("dh_appId") + "");
        params.put("channel", PlatformUtils.getChannelId(mActivity) + "");
        // ConcurrentHashMap rejects null values, so a missing uid or token is sent as an empty
        // string.
        params.put("uid", loginReturn.getAccountid() == null ? "" : loginReturn.getAccountid());
        params.put("token", loginReturn.getToken() == null ? "" : loginReturn.getToken());
        params.put("code", code);
        DHHttpUtils.post(mActivity, DHUrl.loginCheckUrl(mActivity), params, new DHHttpCallBack<String>(mActivity, true) {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                Log.d("activatecode result: " + json);
                try {
                    JSONObject reply = new JSONObject(json);
                    // optInt gives 0 for a missing or non-numeric result, so only an explicit 1
                    // counts as accepted.
                    if (reply.optInt("result") == 1) {
                        succeed();
                        return;
                    }
                    // The fallback applies only when msg is absent: {"msg":"","resultInfo":"x"}
                    // yields "" and shows the local wrong-code text, while {"resultInfo":"x"}
                    // shows "x".
                    String msg = reply.optString("msg", reply.optString("resultInfo", ""));
                    DHUIHelper.ShowToast(mActivity, msg.length() != 0 ? msg
                            : ResourceLookup.getString("dh_activation_code_wrong", mActivity));
                } catch (JSONException e) {
                    // A reply that is not JSON is treated like a rejected code, and the dialog
                    // stays open.
                    DHUIHelper.ShowToast(mActivity, ResourceLookup.getString("dh_activation_code_wrong", mActivity));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // answered stays unset here, so the player can submit again after a connection
                // failure.
                DHUIHelper.showConnectionFailed(mActivity, strMsg);
            }
        });
    }

    private void succeed() {
        if (answered) {
            return;
        }
        answered = true;
        // The dialog is dismissed before onSuccess runs.
        dismissDialog();
        if (dialogCallBack != null) {
            dialogCallBack.onSuccess();
        }
    }

    private void fail() {
        if (answered) {
            return;
        }
        answered = true;
        if (dialogCallBack != null) {
            dialogCallBack.onFail();
        }
    }
}
