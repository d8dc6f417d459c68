/*
 * Runs TapTap-based real-name authorization and reports the outcome through one
 * TapAuthorizationCallback. authorizeFromTapTap stores the client id, user identifier and callback
 * on the process-wide instance. It then shows a loading indicator and requests a TapTap token. On
 * success, the identify info is fetched and its code is uploaded through identifyModel, both on
 * the IO scheduler. The resulting IdentifyState is mapped to a callback method on the main thread.
 * Most failures dismiss loading and fall back to navigateToRealName. Because the fields are
 * shared, a new authorizeFromTapTap call replaces the ids and callback used by any flow still in
 * progress.
 */
package com.tapsdk.antiaddictionui.widget;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.Callback;
import com.tapsdk.antiaddiction.entities.response.IdentifyState;
import com.tapsdk.antiaddiction.models.IdentifyModel;
import com.tapsdk.antiaddiction.reactor.Subscriber;
import com.tapsdk.antiaddiction.reactor.Subscription;
import com.tapsdk.antiaddiction.reactor.functions.Action1;
import com.tapsdk.antiaddiction.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tapsdk.antiaddiction.reactor.schedulers.Schedulers;
import com.tapsdk.antiaddiction.skynet.exceptions.AntiServerException;
import com.tapsdk.antiaddiction.utils.AntiAddictionLogger;
import com.tapsdk.antiaddictionui.entities.response.TapTapIdentifyInfoResult;
import com.tapsdk.antiaddictionui.model.TapTapModel;
import com.tapsdk.antiaddictionui.utils.ActivityUtils;
import com.tapsdk.antiaddictionui.utils.ToastUtils;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.TapLoginHelper;

public class TapAuthorizationService {

    /**
     * Created once for the singleton, so every authorization flow uses the same model objects.
     */
    private final TapTapModel tapTapModel = new TapTapModel();
    private final IdentifyModel identifyModel = new IdentifyModel();

    /**
     * Written by each authorizeFromTapTap call and read later by the asynchronous fetch and upload
     * steps, so they hold the values of the most recent call.
     */
    private String clientId;
    private String userIdentifier;
    private TapTapIdentifyInfoResult identifyInfoResult;
    /**
     * Kept so that a fetch already in flight is not started a second time.
     */
    private Subscription fetchTapTapInfoSubscription;
    /**
     * Kept so that an earlier upload can be cancelled before a new one starts.
     */
    private Subscription identifyFromTapTapSubscription;
    /**
     * May be null; every use checks for null first.
     */
    private TapAuthorizationCallback authorizationCallback;

    private TapAuthorizationService() {

    }

    public static TapAuthorizationService getInstance() {
        return Single.INSTANCE.service;
    }

    /**
     * 从 TapTap 启动授权
     *
     * @param activity
     * @param callback
     */
    public void authorizeFromTapTap(final Activity activity, String clientId, String userIdentifier, TapAuthorizationCallback callback) {
        // Returns before storing anything, so a dead activity gets no callback at all.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // Stored before the token request because the later asynchronous steps read these fields,
        // not parameters.
        this.clientId = clientId;
        this.userIdentifier = userIdentifier;
        authorizationCallback = callback;

        try {
            // This loading indicator is dismissed by the cancel and error handlers below, or later
            // by the fetch and upload handlers.
            AntiToastManager.instance().showLoading(activity);
            tapTapModel.getTapIdentifyToken(activity, new TapLoginHelper.TapLoginResultCallback() {
                @Override
                public void onLoginSuccess(AccessToken accessToken) {
                    // Saved on the TapTapModel class itself, not on the tapTapModel instance,
                    // before the identify info is fetched.
                    TapTapModel.accessToken = accessToken;
                    fetchTapTapIdentifyInfo(activity);
                }

                @Override
                public void onLoginCancel() {
                    // Cancel is the only path that calls onCancel; it does not fall back to manual
                    // identify.
                    AntiToastManager.instance().dismissLoading();
                    ToastUtils.safeToast(activity, "授权取消");
                    if (authorizationCallback != null) {
                        authorizationCallback.onCancel();
                    }
                }

                @Override
                public void onLoginError(AccountGlobalError e) {
                    // A login error does not call onFail; it shows a toast and falls back to
                    // manual real-name entry.
                    AntiToastManager.instance().dismissLoading();
                    ToastUtils.safeToast(activity, "授权失败");
                    navigateToManualIdentify();
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the token request gets the same fallback as a
            // login error, but without a toast.
            AntiToastManager.instance().dismissLoading();
            navigateToManualIdentify();
        }
    }

    /**
     * 获取 Tap 身份信息
     *
     * @param activity
     */
    private void fetchTapTapIdentifyInfo(final Activity activity) {
        // If the previous fetch subscription is still active, this call does nothing and the
        // pending fetch drives the flow; a null or finished subscription starts a new request.
        if (fetchTapTapInfoSubscription == null || fetchTapTapInfoSubscription.isUnsubscribed()) {
            // The request runs on the IO scheduler and both handlers run on the Android main
            // thread, so they may touch UI.
            fetchTapTapInfoSubscription = tapTapModel.fetchTapTapIdentifyInfo(clientId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<TapTapIdentifyInfoResult>() {
                        @Override
                        public void call(TapTapIdentifyInfoResult tapTapIdentifyInfoResult) {
                            // A null result or an empty code is handled like a request error:
                            // loading is dismissed and manual identify is shown.
                            if (checkIdentifyInfoValid(tapTapIdentifyInfoResult)) {
                                uploadTapTapAuthorizationInfo(activity, tapTapIdentifyInfoResult.code);
                            } else {
                                AntiToastManager.instance().dismissLoading();
                                navigateToManualIdentify();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            AntiToastManager.instance().dismissLoading();
                            navigateToManualIdentify();
                        }
                    });
        }
    }

    private boolean checkIdentifyInfoValid(TapTapIdentifyInfoResult tapTapIdentifyInfoResult) {
        return tapTapIdentifyInfoResult != null && !TextUtils.isEmpty(tapTapIdentifyInfoResult.code);
    }

    private void uploadTapTapAuthorizationInfo(final Activity activity, String identifyCode) {
        // Unlike the fetch step, an upload still in flight is cancelled, so only the newest
        // upload's result reaches the handlers.
        if (identifyFromTapTapSubscription != null && !identifyFromTapTapSubscription.isUnsubscribed()) {
            identifyFromTapTapSubscription.unsubscribe();
        }

        identifyFromTapTapSubscription = identifyModel.identifyUserFromTapTap(clientId, userIdentifier, identifyCode, TapTapModel.isTapLogged() ? 1 : 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<IdentifyState>() {
                    // No completion handling is needed: the result arrives through onNext and
                    // failures through onError.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        AntiToastManager.instance().dismissLoading();
                        // Only an AntiServerException with statusCode 500 or above asks whether
                        // standalone mode may start. For example, 503 takes this branch, while 400
                        // or any other exception type goes to the else branch and manual identify.
                        if ((throwable instanceof AntiServerException) && ((AntiServerException) throwable).statusCode >= 500) {
                            // 服务端异常时检查能否进入单机模式，否则启动失败
                            AntiAddictionKit.checkIfStartStandAloneMode(new Callback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    // A null result counts as not allowed. If standalone is
                                    // allowed, the user goes to manual identify; otherwise the
                                    // upload's error is passed to onFail.
                                    if (result != null && result) {
                                        navigateToManualIdentify();
                                    } else {
                                        ToastUtils.safeToast(activity, "未查询到实名状态，防沉迷启动失败");
                                        if (authorizationCallback != null) {
                                            authorizationCallback.onFail(throwable);
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Here the parameter shadows the upload error, so onFail
                                    // receives the standalone-check error.
                                    ToastUtils.safeToast(activity, "未查询到实名状态，防沉迷启动失败");

                                    if (authorizationCallback != null) {
                                        authorizationCallback.onFail(throwable);
                                    }
                                }
                            });

                        } else {
                            // errorMsg is only logged; the user sees no toast on this path and
                            // goes straight to manual identify.
                            String errorMsg;
                            if (throwable instanceof AntiServerException) {
                                errorMsg = ToastUtils.fetchErrorMessage(throwable, "未查询到实名状态，防沉迷启动失败");
                            } else {
                                errorMsg = "网络异常，请稍后重试";
                            }
                            AntiAddictionLogger.d("upload tap to server fail error : " + errorMsg);
                            navigateToManualIdentify();
                        }
                    }

                    @Override
                    public void onNext(IdentifyState identifyInfo) {
                        // Loading is dismissed before the state is mapped, since every branch of
                        // processIdentifyResult ends the flow.
                        AntiToastManager.instance().dismissLoading();
                        processIdentifyResult(identifyInfo, activity);
                    }
                });
    }

    private void processIdentifyResult(IdentifyState identifyState, Activity activity) {
        // A null state is reported as a failure instead of being treated as any particular
        // identify value.
        if (identifyState == null) {
            if (authorizationCallback != null) {
                authorizationCallback.onFail(new RuntimeException("invalid identifyState"));
            }
            return;
        }

        // 0 reports success and 1 goes to under review. Any other value, for example 2 or -1,
        // shows a toast and reports failure.
        if (identifyState.identifyState == 0) {
            if (authorizationCallback != null) {
                authorizationCallback.onSuccess(identifyState);
            }
        } else if (identifyState.identifyState == 1) {
            if (authorizationCallback != null) {
                authorizationCallback.navigateToUnderReview();
            }
        } else {
            AntiToastManager.instance().show(activity, "认证未通过，请在 Tap 客户端重新提交实名信息", 0);
            if (authorizationCallback != null) {
                authorizationCallback.onFail(new RuntimeException("认证未通过，请提交真实信息"));
            }
        }
    }

    /**
     * 跳转实名认证流程
     */
    private void navigateToManualIdentify() {
        if (authorizationCallback != null) {
            authorizationCallback.navigateToRealName();
        }
    }

    /**
     * Enum holder: the JVM constructs INSTANCE once, when Single is first initialized, giving the
     * single service returned by getInstance.
     */
    enum Single {
        INSTANCE;

        TapAuthorizationService service;

        Single() {
            service = new TapAuthorizationService();
        }
    }

    /**
     * Each outcome maps to one method. navigateToRealName is the fallback for most failures,
     * navigateToUnderReview is for state 1, onCancel is for a cancelled login, and onFail is for
     * rejection or a failed startup.
     */
    public interface TapAuthorizationCallback {
        void navigateToUnderReview();

        void navigateToRealName();

        void onSuccess(IdentifyState identifyState);

        void onCancel();

        void onFail(Throwable throwable);
    }
}
