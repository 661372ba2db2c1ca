/*
 * Re-runs login through MTOpenAccount.loginWithCallback and picks the next step from the
 * listener's result. A logged-in or still-logged-in result starts a new CheckAccountStateHandler.
 * A logout shows the login prompt through LoginUIAccountHandler. Both carry this handler's
 * activity, config and callback forward. It is reached from the welcome dialog's change button.
 */
package com.renvozo.library.gamecenter.account;

import android.app.Activity;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.LoginStateListener;

public class ChangeAccountHandler extends BaseAccountHandler {
    
    ChangeAccountHandler(Activity activity, MTOnlineGameSDKConfig config,
            ISDKResponse<Void> callback) {
        super(activity, config, callback);
    }
    
    /**
     * Whichever of the four callbacks fires, the flow goes on: onLoginSuccess, onStillLoggedIn and
     * c recheck the account state, onLogout shows the login prompt.
     */
    public void handle(){
        Logger.log("ChangeAccountHandler", "handle");
        // Each callback builds a fresh handler instead of reusing this one, so the next step
        // starts with its own finished flag set to false and this object does no further work.
        MTOpenAccount.loginWithCallback(getActivity(), new LoginStateListener(){

            @Override
            public void onLoginSuccess(){
                new CheckAccountStateHandler(getActivity(), getConfig(), getCallback())
                        .handle();
            }

            @Override
            public void onStillLoggedIn(){
                new CheckAccountStateHandler(getActivity(), getConfig(), getCallback())
                        .handle();
            }
            
            public void c(){
                new CheckAccountStateHandler(getActivity(), getConfig(), getCallback())
                        .handle();
            }
            
            @Override
            public void onLogout(){
                new LoginUIAccountHandler(getActivity(), getConfig(), getCallback())
                        .handle();
            }
        });
        
    }
}
