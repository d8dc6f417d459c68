/*
 * Stand-in for the WeChat OpenSDK's WXAPIFactory: a plain sign-in with no WeChat app and no
 * network. The IWXAPI it makes counts as "WeChat installed" once registered with a non-empty
 * app id. handleIntent remembers the handler (the role of the app's WXEntryActivity); sendReq of a
 * SendAuth.Req answers that handler on the main thread with a SendAuth.Resp: errCode 0 and
 * code = 32 hex chars made from the app id (the same player every time), state as sent; or
 * ERR_AUTH_DENIED when the app is not registered. Any other request is refused (false).
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(appId);
    }

    private static final class StandInApi implements IWXAPI {
        private final String appId;
        private boolean registered;
        private IWXAPIEventHandler handler;

        StandInApi(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            registered = !TextUtils.isEmpty(appId) && appId.equals(this.appId);
            return registered;
        }

        @Override
        public boolean isWXAppInstalled() {
            return registered;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            this.handler = handler;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            final IWXAPIEventHandler target = handler;
            if (!(req instanceof SendAuth.Req) || target == null) {
                return false;
            }
            final SendAuth.Resp resp = new SendAuth.Resp();
            resp.transaction = req.transaction;
            resp.state = ((SendAuth.Req) req).state;
            if (registered) {
                resp.errCode = BaseResp.ErrCode.ERR_OK;
                resp.code = UUID.nameUUIDFromBytes(("wx-code|" + appId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            } else {
                resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
                resp.errStr = "app not registered";
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onResp(resp);
                }
            });
            return true;
        }
    }
}
