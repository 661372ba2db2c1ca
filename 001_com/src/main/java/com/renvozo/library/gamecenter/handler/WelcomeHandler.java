/*
 * Shows a welcome banner with the account's screen name after a successful login. Three seconds
 * later it reports login success on the Void callback, ending the flow. A delayed message on an
 * internal Handler drives this auto-dismiss. The change-account button cancels that message and
 * hands over to ChangeAccountHandler instead. The instance registers with AccountManager on
 * construction. Destroying the activity sets the destroyed flag, drops the pending message and
 * closes the banner, so no success is reported for a destroyed activity. The dialog and handler
 * fields are shared by the click listener, the timer message and onActivityDestroy.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvozo.library.gamecenter.AccountManager;
import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.R;
import com.renvozo.library.gamecenter.ResultCode;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.openaccount.open.MTOpenAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeHandler extends BaseAccountHandler implements
        AccountManager.LifecycleObserver {
    /**
     * Message code for the auto-dismiss timer; removeMessages uses it to cancel that timer.
     */
    private static final int AUTO_DISMISS_MSG = 100;
    /**
     * Delay in milliseconds: 3 * 1000 = 3000, that is three seconds.
     */
    private static final int AUTO_DISMISS_DELAY_TIME = 3 * 1000;

    private Dialog dialog;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this handler and handles messages there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case AUTO_DISMISS_MSG:
                    Logger.log("WelcomeHandler", "handleMessage");
                    // The timer path removes the observer, closes the banner and then reports
                    // success.
                    AccountManager.getInstance().removeObserver(WelcomeHandler.this);
                    dismissDialog();
                    finishWithSuccess();
                    return true;
                default:
                    return false;
            }
        }
    });

    public WelcomeHandler(Activity activity, MTOnlineGameSDKConfig config, ISDKResponse<Void> callback) {
        super(activity, config, callback);
        AccountManager.getInstance().addObserver(this);
    }

    private void dismissDialog() {
        // Skips dismissal after destruction, because onActivityDestroy has already dismissed the
        // dialog.
        if (isDestroyed()) return;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void finishWithSuccess() {
        ISDKResponse response = getCallback();
        if (response != null) {
            // Login success carries no message and no value, matching the Void callback.
            response.onResponse(ResultCode.CODE_LOGIN_SUCCESS, null, null);
        }
    }

    public void handle() {
        Logger.log("WelcomeHandler", "handle");
        showWelcomeDialog(getActivity());
    }

    private void showWelcomeDialog(Activity activity) {
        if (isDestroyed()) return;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view;
        // The landscape config picks the landscape layout; any other orientation uses the portrait
        // layout.
        if (getConfig().getScreenOrientation() == MTOnlineGameSDKConfig.MTScreenOrientation.LANDSCAPE) {
            view = inflater.inflate(R.layout.gamecenter_welcome_progress_view, null, false);
        } else {
            view = inflater.inflate(R.layout.gamecenter_welcome_progress_view_portrait, null, false);
        }

        view.findViewById(R.id.gamecent_account_change_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the pending message first stops the timer from reporting login success
                // while the user is switching accounts.
                handler.removeMessages(AUTO_DISMISS_MSG);
                dismissDialog();
                new ChangeAccountHandler(getActivity(),
                        getConfig(),
                        getCallback()).handle();
            }
        });

        String screenName = getScreenName();
        ((TextView) view.findViewById(R.id.gamecent_account_title))
                .setText(getActivity().getString(R.string.gamecenter_login_welcome_progress_title, screenName));

        dialog = new AlertDialog.Builder(activity, R.style.Common_NormalDialogTheme)
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // Places the banner at the top center; wl.y then acts as a pixel offset down from the top
        // edge, read from a dimension resource.
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.y = getActivity().getResources().getDimensionPixelOffset(R.dimen.gamecenter_welcome_dialog_top_distance);
        window.setAttributes(wl);
        dialog.show();
        //三秒后自动移除该欢迎界面
        Message msg = Message.obtain();
        msg.what = AUTO_DISMISS_MSG;
        handler.sendMessageDelayed(msg, AUTO_DISMISS_DELAY_TIME);
    }

    private String getScreenName() {
        String userInfoStr = MTOpenAccount.getAccountInfo(getActivity());
        // Missing or empty account info yields a null name.
        if (TextUtils.isEmpty(userInfoStr)) return null;
        String screenName = null;
        try {
            // optString returns an empty string when the key is absent; a parse error leaves the
            // name null.
            screenName = new JSONObject(userInfoStr).optString("screen_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return screenName;
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        // Only the destruction of this handler's own activity stops the banner.
        if (activity == getActivity()) {
            Logger.log("WelcomeHandler", "onDestroy");
            setDestroyed(true);
            handler.removeMessages(AUTO_DISMISS_MSG);
            AccountManager.getInstance().removeObserver(this);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
