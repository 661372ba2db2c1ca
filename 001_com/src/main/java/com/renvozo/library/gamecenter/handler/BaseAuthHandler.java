/*
 * Base for the real-name verification handlers, holding the activity and the Integer callback that
 * each handler forwards to the next; unlike the account handlers it keeps no destroyed flag.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;

import com.renvozo.library.gamecenter.callback.ISDKResponse;

public abstract class BaseAuthHandler {
    private Activity activity;
    private ISDKResponse<Integer> callback;

    public BaseAuthHandler(Activity activity, ISDKResponse<Integer> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected ISDKResponse<Integer> getCallback() {
        return callback;
    }
}
