/*
 * Runs the interactive MTOpenAccount login started from the login prompt and routes the result
 * through the handler chain. It carries the shared activity, config and callback forward. It
 * registers no lifecycle observer and does not read the destroyed flag.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.OpenAccountListener2;

/**
 * Runs the account login. onLoginSuccess() goes on to the welcome step and onLoginFailure() goes back to the login prompt,
 * so only later handlers answer the callback.
 */
class LoginAccountHandler extends BaseAccountHandler {
    public LoginAccountHandler(Activity activity, MTOnlineGameSDKConfig config, ISDKResponse<Void> callback) {
        super(activity, config, callback);
    }

    public void handle() {
        Logger.log("LoginAccountHandler", "handle");
        // onLoginStart and onFinish only log; the next step depends only on success or failure.
        MTOpenAccount.login(getActivity(), new OpenAccountListener2() {
            @Override
            public void onLoginStart() {
                Logger.log("LoginAccountHandler", "onLoginStart");
            }

            @Override
            public void onLoginSuccess() {
                Logger.log("LoginAccountHandler", "onLoginSuccess");
                //登录欢迎对话框
                new WelcomeHandler(getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void onLoginFailure() {
                Logger.log("LoginAccountHandler", "onLoginFailure");
                // Failure returns to the prompt, which can start another LoginAccountHandler.
                // Repeated failures therefore cycle between the two without calling the callback.
                new LoginUIAccountHandler(getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void onFinish() {
                Logger.log("LoginAccountHandler", "onLoginFinish");
            }
        });
    }
}
