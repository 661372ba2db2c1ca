/*
 * Carries the client id and secret given at construction, which have no setters, plus a screen
 * orientation (LANDSCAPE by default) and a debug flag (false by default).
 * MTOnlineGameSDK.initApplication reads the debug flag and AccountManager.init reads the id and
 * secret, so changes made after initialization do not reach the account library.
 */
package com.renvozo.library.gamecenter;

import android.support.annotation.NonNull;

/**
 * 游戏联运SDK的配置对象
 */
public class MTOnlineGameSDKConfig {

    /**
     * 游戏屏幕方向，分为横屏和竖屏两种，默认以横屏处理
     */
    public static enum MTScreenOrientation {
        LANDSCAPE,
        PORTRAIT
    }

    @NonNull
    private String mClientId;

    @NonNull
    private String mClientSecret;

    private MTScreenOrientation mScreenOrientation;
    private boolean mDebugMode;

    public MTOnlineGameSDKConfig(@NonNull String clientId, @NonNull String clientSecret) {
        this.mClientId = clientId;
        this.mClientSecret = clientSecret;
        this.mScreenOrientation = MTScreenOrientation.LANDSCAPE;
        this.mDebugMode = false;
    }


    @NonNull
    public String getClientId() {
        return mClientId;
    }

    @NonNull
    public String getClientSecret() {
        return mClientSecret;
    }


    public void setScreenOrientation(MTScreenOrientation orientation) {
        this.mScreenOrientation = orientation;
    }

    public MTScreenOrientation getScreenOrientation() {
        return this.mScreenOrientation;
    }

    public boolean getDebugMode() {
        return mDebugMode;
    }

    /**
     * 是否为debug模式
     * @param isDebug
     */
    public void setDebugMode(boolean isDebug){
        // Has to be set before MTOnlineGameSDK.initApplication, which reads it when choosing the
        // account environment.
        this.mDebugMode =isDebug;
    }
}
