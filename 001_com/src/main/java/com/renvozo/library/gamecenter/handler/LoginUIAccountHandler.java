/*
 * Shows the login prompt, the point the account flow returns to after a logout or a failed login.
 * Its button dismisses the prompt and starts LoginAccountHandler with the same activity, config
 * and callback. Nothing here answers the callback.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.R;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;

/**
 * sdk 统一化管理登录UI
 */
class LoginUIAccountHandler extends BaseAccountHandler {
    public LoginUIAccountHandler(Activity activity, MTOnlineGameSDKConfig config, ISDKResponse<Void> callback) {
        super(activity, config, callback);
    }

    public void handle() {
        Logger.log("LoginUIAccountHandler", "handle");
        // The stored activity is used both to inflate the view and to host the dialog.
        showLoginDialog(getActivity());
    }

    private void showLoginDialog(Activity activity) {
        View view = inflateLoginView(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Common_NormalDialogTheme)
                .setView(view)
                .create();
        // Only outside taps are blocked; there is no cancel listener, so a back-key cancel closes
        // the prompt with no further step and no callback.
        dialog.setCanceledOnTouchOutside(false);
        // Dismiss before starting the login so the prompt does not stay on screen. If login fails,
        // LoginAccountHandler's onLoginFailure() creates a new prompt.
        view.findViewById(R.id.gamecent_account_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("LoginUIAccountHandler", "showLoginDialog onclick");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                new LoginAccountHandler(getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }
        });
        dialog.show();
    }

    /**
     * Static because it needs only a context; inflating with a null parent leaves the root's
     * layout params to the dialog.
     */
    private static View inflateLoginView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.gamecenter_login_dialog_custome_view, null, false);
    }
}
