/*
 * Runs the interactive MTOpenAccount.login and continues the account flow from its result. Success
 * moves on to WelcomeHandler. Failure opens the login prompt again through LoginUIAccountHandler,
 * so the user can retry as many times as needed.
 */
package com.renvozo.library.gamecenter.account;

import android.app.Activity;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.OpenAccountListener2;

class LoginAccountHandler extends BaseAccountHandler {

    public LoginAccountHandler(Activity activity, MTOnlineGameSDKConfig config,
            ISDKResponse<Void> callback) {
        super(activity, config, callback);
    }
    
    public void handle(){
        Logger.log("LoginAccountHandler", "handle");
        // There is no finished check or delay here; the next handler starts directly inside the
        // listener callback.
        MTOpenAccount.login(getActivity(), new OpenAccountListener2() {
            
            @Override
            public void onLoginStart() {
                Logger.log("LoginAccountHandler", "onLoginStart");
            }

            @Override
            public void onLoginSuccess() {
                Logger.log("LoginAccountHandler", "onLoginSuccess");
                new WelcomeHandler(getActivity(), getConfig(), getCallback()).handle();
            }

            @Override
            public void onLoginFailure() {
                Logger.log("LoginAccountHandler", "onLoginFailure");
                // A failed login goes back to the prompt, whose button leads here again, so
                // failures repeat the cycle until a login succeeds.
                new LoginUIAccountHandler(getActivity(), getConfig(), getCallback()).handle();
            }

            @Override
            public void onFinish() {
                // Only logged; the next step is chosen by onLoginSuccess or onLoginFailure.
                Logger.log("LoginAccountHandler", "onLoginFinish");
            }
        });
    }

}
