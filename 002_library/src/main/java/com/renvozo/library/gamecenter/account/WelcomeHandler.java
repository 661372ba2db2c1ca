/*
 * Shows a welcome dialog near the top of the screen after a login succeeds. After 3000 ms it
 * finishes the login: it closes the dialog, may upload statistics and answers the callback with
 * CODE_LOGIN_SUCCESS. Delayed message 100 is the only path to that response; the change button
 * removes it and starts ChangeAccountHandler instead. The handler registers with AccountManager in
 * its constructor and unregisters either when message 100 is handled or in onActivityDestroy,
 * which also marks it finished and closes the dialog.
 */
package com.renvozo.library.gamecenter.account;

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
import com.renvozo.library.gamecenter.ResultCode;
import com.renvozo.library.gamecenter.StatisticsUploader;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ResourceUtils;
import com.renvozo.library.openaccount.open.MTOpenAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeHandler extends BaseAccountHandler implements AccountManager.LifecycleObserver {

    /**
     * Runs on the looper of the thread that builds this object; codes other than 100 return false
     * and are left to the Handler itself.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 100:
                Logger.log("WelcomeHandler", "handleMessage");
                // 解除监听
                AccountManager.getInstance().removeObserver(WelcomeHandler.this);

                dismissDialog();
                // Runs even after dismissDialog skipped because of isFinished, but onActivityDestroy
                // removes message 100 first, so it does not reach here then.
                finishWelcome();
                return true;
            }
            return false;
        }

    });

    /**
     * Created in showWelcomeDialog; it stays null if handle runs after the handler is finished.
     */
    private Dialog dialog;

    public WelcomeHandler(Activity activity, MTOnlineGameSDKConfig config,
            ISDKResponse<Void> callback) {
        super(activity, config, callback);
        // Registered so onActivityDestroy can cancel message 100 and close the dialog if the
        // activity goes away during the welcome.
        AccountManager.getInstance().addObserver(this);
    }

    private void dismissDialog() {
        if (isFinished()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Statistics are checked and uploaded before the callback fires, using the application context
     * rather than the activity; the callback gets null for both message and data.
     */
    private void finishWelcome() {
        if (StatisticsUploader.getInstance().shouldUpload(
                getActivity().getApplicationContext())) {
            StatisticsUploader.getInstance().upload(getActivity().getApplicationContext());
        }

        ISDKResponse callback = getCallback();
        if (callback != null) {
            callback.onResponse(ResultCode.CODE_LOGIN_SUCCESS, null, null);
        }
    }

    public void handle() {
        Logger.log("WelcomeHandler", "handle");
        showWelcomeDialog(getActivity());
    }

    private void showWelcomeDialog(Activity activity) {
        if (isFinished()) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View v;
        // Only LANDSCAPE picks the landscape layout; every other orientation value uses the
        // portrait layout.
        if (getConfig().getScreenOrientation() == MTOnlineGameSDKConfig.MTScreenOrientation.LANDSCAPE) {
          v = layoutInflater.inflate(ResourceUtils.getLayoutId(activity, "gamecenter_welcome_progress_view"), null, false);
        } else {
          v = layoutInflater.inflate(ResourceUtils.getLayoutId(activity, "gamecenter_welcome_progress_view_portrait"), null, false);
        }
        
        View btn = v
                .findViewById(ResourceUtils.getViewId(v.getContext(), "gamecent_account_change_btn"));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removing message 100 first keeps finishWelcome from also running, so this
                // handler sends no login success; any later answer comes from the steps
                // ChangeAccountHandler starts.
                handler.removeMessages(100);
                dismissDialog();

                new ChangeAccountHandler(getActivity(), getConfig(), getCallback()).handle();
            }

        });
        
        // May be null when there is no account info or it fails to parse; getString formats it as
        // the text "null" in the title.
        final String userName = getScreenName();
        TextView titleView = (TextView) v.findViewById(ResourceUtils.getViewId(v.getContext(), "gamecent_account_title"));
        titleView.setText(getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_login_welcome_progress_title"), new Object[] { userName }));

        int style = ResourceUtils.getStyleId(activity, "Common.NormalDialogTheme");
        dialog = new AlertDialog.Builder(activity, style)
                .setView(v)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Not cancelable, so the only ways out are the 3000 ms timer, the change button or
        // onActivityDestroy.
        dialog.setCancelable(false);
        
        // With TOP gravity, params.y is the offset from the top edge in pixels, taken from the
        // dimen gamecenter_welcome_dialog_top_distance.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = getActivity().getResources().getDimensionPixelOffset(ResourceUtils.getDimenId(getActivity(), "gamecenter_welcome_dialog_top_distance"));
        window.setAttributes(params);
        int animationId = ResourceUtils.getStyleId(getActivity(), "WelcomeDialogStyle");
        window.setWindowAnimations(animationId); // 添加动画
        dialog.show();

        Message msg = Message.obtain();
        msg.what = 100;
        // Message 100 ends the welcome; onActivityDestroy and the change button both remove it.
        handler.sendMessageDelayed(msg, 3000);

    }
    
    /**
     * Returns null when the account JSON is empty or cannot be parsed, in which case the stack
     * trace is printed.
     */
    private String getScreenName() {
        String userName = null;
        String accountJson = MTOpenAccount.getAccountInfo(getActivity());
        if (TextUtils.isEmpty(accountJson)) {
            return null;
        }
        
        try {
            JSONObject accountObj = new JSONObject(accountJson);
            // A missing screen_name key gives optString's default, not null.
            userName = accountObj.optString("screen_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return userName;
    }
    
    @Override
    public void onActivityDestroy(Activity activity) {
        if(activity == getActivity()){
            Logger.log("WelcomeHandler", "onDestroy");
            setFinished(true);
            handler.removeMessages(100);
            AccountManager.getInstance().removeObserver(this);
            
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }
    
    
}
