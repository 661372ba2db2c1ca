/*
 * Holds the state every login-flow handler carries: the activity, the SDK config, the Void
 * callback and a destroyed flag. Each handler passes the first three unchanged to the next handler
 * it creates, so one callback travels through the whole chain.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;

public abstract class BaseAccountHandler {
    private Activity activity;
    private ISDKResponse<Void> callback;
    /**
     * Starts false; subclasses set it true in onActivityDestroy and check it before touching
     * dialogs.
     */
    private boolean destroyed;
    private MTOnlineGameSDKConfig config;

    BaseAccountHandler(Activity activity, MTOnlineGameSDKConfig config, ISDKResponse<Void> callback) {
        this.activity = activity;
        this.callback = callback;
        this.destroyed = false;
        this.config = config;
    }

    protected MTOnlineGameSDKConfig getConfig() {
        return config;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected ISDKResponse<Void> getCallback() {
        return callback;
    }

    protected void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    protected boolean isDestroyed() {
        return destroyed;
    }
}
