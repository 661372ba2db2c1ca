/*
 * Lets the user switch accounts through MTOpenAccount.loginWithCallback and routes the outcome to
 * the next handler in the login chain. It never calls the callback itself.
 * CheckAccountStateHandler or LoginUIAccountHandler receive the same activity, config and callback
 * and answer it later. WelcomeHandler creates it when the user taps its change-account button.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.LoginStateListener;

/**
 * Switches account, then picks the next step. onLoginSuccess() and onStillLoggedIn() re-run the
 * account state check, and onLogout() shows the login prompt.
 */
public class ChangeAccountHandler extends BaseAccountHandler {
    /**
     * Package-private, so only handlers in this package start the switch.
     */
    ChangeAccountHandler(Activity activity, MTOnlineGameSDKConfig config, ISDKResponse<Void> callback) {
        super(activity, config, callback);
    }

    public void handle() {
        Logger.log("ChangeAccountHandler", "handle");
        MTOpenAccount.loginWithCallback(getActivity(), new LoginStateListener() {
            @Override
            public void onLoginSuccess() {
                // A new CheckAccountStateHandler registers itself with AccountManager on
                // construction, so this next step is also stopped if the activity is destroyed.
                new CheckAccountStateHandler(
                        getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void onStillLoggedIn() {
                new CheckAccountStateHandler(
                        getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            public void c() {
                new CheckAccountStateHandler(
                        getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void onLogout() {
                // Logging out leads to the login prompt instead of the state check.
                new LoginUIAccountHandler(getActivity(), getConfig(),
                        getCallback()).handle();
            }

        });
    }

}
