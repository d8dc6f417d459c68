package com.tapsdk.antiaddictionui.wrapper;

import android.app.Activity;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.IBridgeService;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

/**
 * 防沉迷SDK Native 能力封装
 */
@BridgeService("TapAntiAddictionService")
public interface TapAntiAddictionService extends IBridgeService {
    /**
     * 初始化
     *
     * @param activity
     * @param showSwitchAccount
     */
    @BridgeMethod("init")
    void init(Activity activity, @BridgeParam("gameIdentifier") String gameIdentifier,
              @BridgeParam("showSwitchAccount") boolean showSwitchAccount);

    /**
     * 使用 Tap 登录启动防沉迷
     *
     * @param activity
     * @param useTapLogin
     * @param userIdentifier
     */
    @Deprecated
    @BridgeMethod("startup")
    void startup(Activity activity, @BridgeParam("useTapLogin") boolean useTapLogin,
                 @BridgeParam("userIdentifier") String userIdentifier);

    /**
     * 使用非 Tap 登录启动防沉迷
     *
     * @param activity
     * @param userIdentifier
     * @param isTapUser      是否 Tap 登录
     */
    @Deprecated
    @BridgeMethod("startupWithUserType")
    void startup(Activity activity, @BridgeParam("userIdentifier") String userIdentifier,
                 @BridgeParam("isTapUser") boolean isTapUser);

    /**
     * 实名跳转 TapTap 启动防沉迷
     *
     * @param activity
     * @param userIdentifier
     */
    @BridgeMethod("startupWithTapTap")
    void startupWithTapTap(Activity activity, @BridgeParam("startupWithTapTap") String userIdentifier);

    /**
     * 检查当前用户是否允许付费
     *
     * @param bridgeCallback
     */
    @BridgeMethod("checkPayLimit")
    void checkPayLimit(Activity activity, @BridgeParam("amount") long amount, BridgeCallback bridgeCallback);

    /**
     * 游戏向防沉迷提交支付结果信息
     *
     * @param submitAmount
     * @param bridgeCallback
     */
    @BridgeMethod("submitPayResult")
    void submitPayResult(@BridgeParam("submitAmount") long submitAmount, BridgeCallback bridgeCallback);

    /**
     * 登出
     */
    @BridgeMethod("logout")
    void logout();

    /**
     * 当前用户年龄段
     */
    @Deprecated
    @BridgeMethod("getCurrentUserAgeLimit")
    void getCurrentUserAgeLimit(BridgeCallback bridgeCallback);

    /**
     * 获取当前用户剩余游戏时间
     */
    @BridgeMethod("getCurrentUserRemainTime")
    void getCurrentUserRemainTime(BridgeCallback bridgeCallback);

    /**
     * 游戏通知防沉迷服务可以进行计时
     */
    @BridgeMethod("enterGame")
    void enterGame();

    /**
     * 游戏通知防沉迷服务停止计时
     */
    @BridgeMethod("leaveGame")
    void leaveGame();

    /**
     * Unity 场景下传入版本号
     */
    @BridgeMethod("setUnityVersion")
    @Deprecated
    void setUnityVersion(@BridgeParam("setUnityVersion") String unityVersion);

    /**
     * 获取当前实名用户的本场认证 Token
     *
     * @param callback
     */
    @BridgeMethod("getCurrentToken")
    void getCurrentToken(BridgeCallback callback);

    /**
     * 确认防沉迷启动状态是否为单机模式
     */
    @BridgeMethod("isStandalone")
    void isStandalone(BridgeCallback bridgeCallback);

    /**
     * 设置当前环境地址
     *
     * @param newKey
     */
    @BridgeMethod("setRndEnvironment")
    void setRndEnvironment(@BridgeParam("newKey") String newKey);

    /**
     * 设置测试环境
     *
     * @param isTest
     */
    @BridgeMethod("setTestEnvironment")
    void setTestEnvironment(Activity activity, @BridgeParam("setTestEnvironment") boolean isTest);

    /**
     * 设置防沉迷回调
     *
     * @param bridgeCallback
     */
    @BridgeMethod("setAntiAddictionCallback")
    void setAntiAddictionCallback(BridgeCallback bridgeCallback);
}
