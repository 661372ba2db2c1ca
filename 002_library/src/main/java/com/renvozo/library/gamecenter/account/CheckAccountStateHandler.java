/*
 * Checks whether a saved login still works before the user gets in. handle sends a user who is not
 * logged in straight to the login prompt. Otherwise it shows a loading dialog that cannot be
 * cancelled and logs in in the background. The result is queued as delayed message 200 or 210. The
 * Handler callback then fades out the dialog's progress container, and at the end of the fade the
 * listener drops the observer, closes the dialog and starts either the welcome step or the login
 * prompt. The finished flag, set only by onActivityDestroy, is checked at each stage so later
 * stages do not run against a destroyed activity.
 */
package com.renvozo.library.gamecenter.account;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.renvozo.library.gamecenter.AccountManager;
import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ResourceUtils;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.OpenAccountListener2;

/**
 * Registers with AccountManager in the constructor so onActivityDestroy can stop delayed messages and
 * dismiss the loading dialog when its activity goes away.
 */
public class CheckAccountStateHandler extends BaseAccountHandler implements AccountManager.LifecycleObserver {
    
    /**
     * Built from the Handler(Callback) constructor, so it runs on the looper of the thread that
     * creates this object; message codes other than 200 and 210 return false and fall through to
     * the Handler's own handling.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Logger.log("CheckAccountStateHandler", "handleMessage message.what:" + msg.what);
            boolean success = false;
            switch (msg.what) {
            case 200: // 登录成功
                success = true;
                break;
            case 210: // 登录失败
                success = false;
                break;
            default:
                return false;
            }
            // After onActivityDestroy the activity is gone, so no animation or next step is started.
            if (isFinished()) {
                return true;
            }
            // When no dialog is showing, because it was never created or is already gone, the
            // message is consumed and no next step starts, so the flow stops here.
            if (!isLoadingShowing()) {
                return true;
            }
            // The fade runs on the container inside the dialog, not on the dialog itself; the flow
            // moves on only at the end of the animation, with the result carried by the listener.
            View v = loadingDialog.findViewById(ResourceUtils.getViewId(getActivity(), "gamecenter_pb_container"));
            v.startAnimation(createFadeOutAnimation(new CheckStateAnimationListener(success), v));
            return true;
        }
        
    });

    /**
     * Created in showLoadingDialog; it stays null if that method returned early because the
     * handler was already finished.
     */
    private AlertDialog loadingDialog;
    
    public CheckAccountStateHandler(Activity activity, MTOnlineGameSDKConfig config,
            ISDKResponse<Void> callback) {
        super(activity, config, callback);
        // Must be balanced by removeObserver, done either after the fade-out or in onActivityDestroy.
        AccountManager.getInstance().addObserver(this);
    }
    
    /**
     * Guard used before every dismiss and before the fade-out; false both when the dialog was
     * never created and when it has already been dismissed.
     */
    private boolean isLoadingShowing(){
        return loadingDialog != null && loadingDialog.isShowing();
    }

    public void handle() {
        Logger.log("CheckAccountStateHandler", "handle");
        
        // Not logged in: the login prompt opens at once, with no loading dialog and no background
        // login.
        if (!MTOpenAccount.isLoggedIn(getActivity())) {
            new LoginUIAccountHandler(getActivity(), getConfig(), getCallback()).handle();
        } else {
            // The dialog goes up before the background login starts, so it is already showing when
            // a result message is handled.
            showLoadingDialog();
            MTOpenAccount.loginInBackground(getActivity(), new OpenAccountListener2() {

                @Override
                public void onLoginStart() {
                    Logger.log("CheckAccountStateHandler", "onLoginStart");
                }

                @Override
                public void onLoginSuccess() {
                    // A late result is dropped here, before anything is queued, because
                    // onActivityDestroy has already run its removeMessages and could not catch a
                    // message sent after it.
                    if(isFinished()){
                        return;
                    }
                    Logger.log("CheckAccountStateHandler", "onLoginSuccess");
                    Message msg = Message.obtain();
                    msg.what = 200;
                    // 1280 ms delay; onActivityDestroy removes this message by its code 200.
                    handler.sendMessageDelayed(msg, 1280);
                }

                @Override
                public void onLoginFailure() {
                    if (isFinished()) {
                        return;
                    }
                    Logger.log("CheckAccountStateHandler", "onLoginFailure");
                    Message msg = Message.obtain();
                    msg.what = 210;
                    // The failure path uses the same 1280 ms delay as success, so the loading
                    // dialog stays up for that long after either result.
                    handler.sendMessageDelayed(msg, 1280);
                    
                }

                // Left empty; the next step is chosen only in onLoginSuccess and onLoginFailure
                // through the queued message.
                @Override
                public void onFinish() {

                }
            });

        }
    }
    
    /**
     * Carries the login result from the message to the end of the fade-out, where true starts
     * WelcomeHandler and false starts LoginUIAccountHandler.
     */
    private class CheckStateAnimationListener implements Animation.AnimationListener {

        private boolean success;

        CheckStateAnimationListener(boolean success) {
            this.success = success;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            AccountManager.getInstance().removeObserver(CheckAccountStateHandler.this);
            // Observer is dropped first, so a later onActivityDestroy no longer reaches this handler.
            CheckAccountStateHandler.this.dismissLoadingDialog();
            // Once finished, dismissLoadingDialog has also returned early, but onActivityDestroy
            // has already dismissed the dialog, so only starting a next step is skipped here.
            if (isFinished()) {
                return;
            }
            if (success) {
                new WelcomeHandler(getActivity(), getConfig(), getCallback()).handle();
            } else {
                new LoginUIAccountHandler(getActivity(), getConfig(), getCallback()).handle();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
        
    }
    
    private void showLoadingDialog() {
        if (isFinished()) {
            return;
        }

        // Inflated with no parent; the dialog attaches the view through setView.
        final View v = LayoutInflater.from(getActivity()).inflate(ResourceUtils.getLayoutId(getActivity(), "gamecenter_progress_bar_view"), null, false);
        
    	int style = ResourceUtils.getStyleId(getActivity(), "CheckAccountStateDialogStyle");
        // Not cancelable, so the user cannot leave the check except through the result or
        // onActivityDestroy.
        loadingDialog = new AlertDialog.Builder(getActivity(), style)
                .setView(v)
                .setCancelable(false)
                .create();

        String checkAccountTitleString = getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_check_login_progress_title"));
        TextView textView = (TextView) v.findViewById(ResourceUtils.getViewId(v.getContext(), "gamecenter_message_tv"));
        textView.setText(checkAccountTitleString);
        
        // Starts the fade-in on the content view before the dialog is shown; it takes alpha from 0
        // to 1 and scale from 0.6 to 1 together.
        playFadeInAnimation(null, v);
        
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    @NonNull
    private void playFadeInAnimation(Animation.AnimationListener listener, View v) {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
        ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(v, "scaleX", 0.6f, 1.0f);
        ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(v, "scaleY", 0.6f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(280);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.playTogether(fadeIn, scaleXIn, scaleYIn);
        animatorSet.start();
    }
    
    @NonNull
    private Animation createFadeOutAnimation(Animation.AnimationListener listener, View v) {
        AnimationSet animationSet = new AnimationSet(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f,
            v.getMeasuredWidth() * 0.5f,
            v.getMeasuredHeight() * 0.5f);

        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);

        animationSet.setDuration(280);
        animationSet.setInterpolator(new LinearInterpolator());
        // The listener's onAnimationEnd is the only place the flow continues after a result, so
        // callers must pass one.
        animationSet.setAnimationListener(listener);

        return animationSet;
    }

    /**
     * Returns early once finished, because onActivityDestroy has then already closed the dialog
     * directly.
     */
    private void dismissLoadingDialog() {
        if (isFinished()) {
            return;
        }
        if (isLoadingShowing()) {
            loadingDialog.dismiss();
        }
    }
    
    @Override
    public void onActivityDestroy(Activity activity) {
        if(getActivity() == activity){
            Logger.log("CheckAccountStateHandler", "onDestroy");
            setFinished(true);
            handler.removeMessages(200);
            handler.removeMessages(210);
            if(isLoadingShowing()){
                loadingDialog.dismiss();
            }
            AccountManager.getInstance().removeObserver(this);
        }
    }
}
