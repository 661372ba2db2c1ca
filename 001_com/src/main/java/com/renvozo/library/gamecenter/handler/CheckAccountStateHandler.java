/*
 * Checks in the background whether the stored login is still valid, showing a progress dialog
 * while MTOpenAccount works, then moves on to WelcomeHandler or LoginUIAccountHandler. It
 * registers with AccountManager on construction, so destroying the activity sets the shared
 * destroyed flag and closes the dialog. The loadingDialog field is shared between the listener
 * callbacks and onActivityDestroy. The success, failure and destroy paths each unregister the
 * observer.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renvozo.library.gamecenter.AccountManager;
import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.R;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.OpenAccountListener2;

/**
 * Checks login state behind a progress dialog the user cannot cancel. onLoginSuccess() continues to the welcome
 * step and onLoginFailure() goes to the login prompt.
 */
public class CheckAccountStateHandler extends BaseAccountHandler implements AccountManager.LifecycleObserver {
    /**
     * Null until onLoginStart runs; the success, failure and destroy paths all check for null
     * before dismissing.
     */
    private AlertDialog loadingDialog;

    public CheckAccountStateHandler(Activity activity, MTOnlineGameSDKConfig config, ISDKResponse<Void> callback) {
        super(activity, config, callback);
        // Registered so that destroying the activity stops the flow. onLoginSuccess(), onLoginFailure() and
        // onActivityDestroy unregister again.
        AccountManager.getInstance().addObserver(this);
    }

    public void handle() {
        Logger.log("CheckAccountStateHandler", "handle");
        MTOpenAccount.loginInBackground(getActivity(), new OpenAccountListener2() {
            @Override
            public void onLoginStart() {
                Logger.log("CheckAccountStateHandler", "onLoginStart");
                showProgressDialog();
            }

            // Returns early after destruction, since Android rejects showing a window for a
            // finished activity.
            private void showProgressDialog() {
                if (isDestroyed()) return;
                final View progressbar = LayoutInflater.from(getActivity()).inflate(R.layout.gamecenter_progress_bar_view, null, false);

                // Not cancelable, so only onLoginSuccess(), onLoginFailure() or activity destruction close it.
                loadingDialog = new AlertDialog.Builder(getActivity(), R.style.Common_NormalDialogTheme)
                        .setView(progressbar)
                        .setCancelable(false)
                        .create();
                String title = getActivity().getString(R.string.gamecenter_check_login_progress_title);
                ((TextView) progressbar.findViewById(R.id.gamecenter_message_tv)).setText(title);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
            }

            @Override
            public void onLoginSuccess() {
                // Unregistering comes before the destroyed check, so the observer is removed on
                // this path even when the flow stops here.
                AccountManager.getInstance().removeObserver(CheckAccountStateHandler.this);

                // After destruction the activity cannot host the next step, so neither the welcome
                // step nor the callback runs.
                if (isDestroyed()) return;
                Logger.log("CheckAccountStateHandler", "onLoginSuccess");
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                //进入登录欢迎界面
                new WelcomeHandler(getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            @Override
            public void onLoginFailure() {
                // As on the success path, the observer is removed before the destroyed check.
                AccountManager.getInstance().removeObserver(CheckAccountStateHandler.this);

                if (isDestroyed()) return;
                Logger.log("CheckAccountStateHandler", "onLoginFailure");
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                new LoginUIAccountHandler(getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }

            // Nothing to do here; the dialog is closed by the success or failure callback.
            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        // The identity check means only the destruction of this handler's own activity stops the
        // flow.
        if (getActivity() == activity) {
            Logger.log("CheckAccountStateHandler", "onDestroy");
            // Setting the flag makes later onLoginSuccess or onLoginFailure calls return without
            // opening further dialogs.
            setDestroyed(true);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            AccountManager.getInstance().removeObserver(this);
        }
    }
}
