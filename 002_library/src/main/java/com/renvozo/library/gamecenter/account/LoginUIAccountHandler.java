/*
 * Shows the login prompt dialog. Its login button closes the dialog and starts LoginAccountHandler
 * with the same activity, config and callback. The prompt is reached from four places: a user with
 * no login in CheckAccountStateHandler, a failed background check, a logout in
 * ChangeAccountHandler, and a failed login in LoginAccountHandler.
 */
package com.renvozo.library.gamecenter.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ResourceUtils;

class LoginUIAccountHandler extends BaseAccountHandler {
    
    public LoginUIAccountHandler(Activity activity, MTOnlineGameSDKConfig config,
            ISDKResponse<Void> callback) {
        super(activity, config, callback);
    }
    
    public void handle(){
        Logger.log("LoginUIAccountHandler", "handle");
        showLoginDialog(getActivity());
    }
    
    /**
     * The dialog ignores touches outside it; only the button moves the flow forward.
     */
    private void showLoginDialog(Activity activity) {
        
        final View v = inflateLoginView(activity);
        int style = ResourceUtils.getStyleId(activity, "Common.NormalDialogTheme");
        final AlertDialog dialog = new AlertDialog.Builder(activity, style)
                .setView(v)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // The layout must contain this id, otherwise findViewById returns null and setting the
        // listener throws.
        View btn = v.findViewById(ResourceUtils.getViewId(v.getContext(), "gamecent_account_login_btn"));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.log("LoginUIAccountHandler", "showLoginDialog onclick");
                // dialog is final and already created here; the isShowing check skips dismiss if
                // the dialog has gone away in the meantime.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                new LoginAccountHandler(getActivity(), getConfig(), getCallback()).handle();
            }
            
        });
        dialog.show();
    }
    
    /**
     * Inflated with no parent, so the view is attached only through the dialog's setView.
     */
    private static View inflateLoginView(Context context) {
        return LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId(context, "gamecenter_login_dialog_custome_view"), null, false);
    }
    
}
