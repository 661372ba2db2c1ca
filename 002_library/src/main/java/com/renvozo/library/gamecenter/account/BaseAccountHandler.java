/*
 * Holds the activity, SDK config, completion callback and finished flag for one step of the
 * account flow. When a step starts the next one, it passes these values on through the protected
 * getters. Subclasses can read all four values but can change only the finished flag.
 */
package com.renvozo.library.gamecenter.account;

import android.app.Activity;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;

public abstract class BaseAccountHandler {
    /**
     * Handlers in this package build each next handler from getConfig, getActivity and
     * getCallback, so one flow shares the same config, activity and callback objects.
     */
    private MTOnlineGameSDKConfig config;
    
    private Activity activity;
    
    /**
     * Set only from onActivityDestroy of subclasses; once true, steps that would touch the activity or its
     * dialogs return early.
     */
    private boolean finished;
    
    private ISDKResponse<Void> callback;
    
    /**
     * Package-private, so handlers are built from inside this package; finished starts false, so
     * each new step begins unfinished whatever happened to the step that created it.
     */
    BaseAccountHandler(Activity activity, MTOnlineGameSDKConfig config,
            ISDKResponse<Void> callback) {
        this.activity = activity;
        this.callback = callback;
        this.finished = false;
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
    
    protected void setFinished(boolean finished) {
        this.finished = finished;
    }
    
    protected boolean isFinished() {
        return finished;
    }
}
