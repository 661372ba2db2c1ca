package com.renvozo.library.gamecenter.handler;

import android.app.Activity;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.LogUtil;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.h;

/**
 * Switches account, then picks the next step. The first three callbacks re-run the account state
 * check, and d() shows the login prompt.
 */
public class ChangeAccountHandler extends BaseAccountHandler {
    ChangeAccountHandler(Activity activity, MTOnlineGameSDKConfig config, ISDKResponse<Void> callback) {
        super(activity, config, callback);
    }

    public void handle() {
        LogUtil.log("ChangeAccountHandler", "handle");
        // Every branch builds a fresh handler with the same activity, config and callback, so the
        // original caller still gets the final response.
        MTOpenAccount.a(getActivity(), new h() {
            @Override
            public void a() {
                new CheckAccountStateHandler(
                        getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void b() {
                new CheckAccountStateHandler(
                        getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void c() {
                new CheckAccountStateHandler(
                        getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void d() {
                new LoginUIAccountHandler(getActivity(), getConfig(),
                        getCallback()).handle();
            }

        });
    }

}
