package com.renvozo.library.gamecenter.handler;

import android.app.Activity;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.LogUtil;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.e;

/**
 * Runs the account login. b() goes on to the welcome step and c() goes back to the login prompt,
 * so only later handlers answer the callback.
 */
class LoginAccountHandler extends BaseAccountHandler {
    public LoginAccountHandler(Activity activity, MTOnlineGameSDKConfig config, ISDKResponse<Void> callback) {
        super(activity, config, callback);
    }

    public void handle() {
        LogUtil.log("LoginAccountHandler", "handle");
        // Unlike CheckAccountStateHandler, this step shows no progress dialog and does not watch
        // for activity destruction.
        MTOpenAccount.a(getActivity(), new e() {
            @Override
            public void a() {
                LogUtil.log("LoginAccountHandler", "onLoginStart");
            }

            @Override
            public void b() {
                LogUtil.log("LoginAccountHandler", "onLoginSuccess");
                //登录欢迎对话框
                new WelcomeHandler(getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void c() {
                LogUtil.log("LoginAccountHandler", "onLoginFailure");
                new LoginUIAccountHandler(getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void d() {
                LogUtil.log("LoginAccountHandler", "onLoginFinish");
            }
        });
    }
}
