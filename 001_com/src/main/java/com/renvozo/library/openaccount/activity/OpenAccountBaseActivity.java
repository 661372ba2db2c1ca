/*
 * Base for the account screens. onCreate registers the activity with AccountCallbackHolder, then
 * calls initData, initLayout and initViews in that order before wiring the title bar's back
 * button. onDestroy dismisses the loading dialog and unregisters the activity. Most
 * AuthenticationView callbacks are empty defaults; showToast posts a message bar on the UI thread,
 * onError forwards to showToast, and onRequestFinished hides the loading dialog there.
 * UserCallback turns a parsed user reply into either a toast plus onErrorCode or a call to
 * onUserResponse.
 */
package com.renvozo.library.openaccount.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountApplyResponse;
import com.renvozo.library.openaccount.bean.OpenAccountAuthBean;
import com.renvozo.library.openaccount.bean.OpenAccountClientResponce;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountRegisterBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.OpenAccountUserRoot;
import com.renvozo.library.openaccount.form.BasePresenter;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.widget.LoadingDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

/**
 * 账号页面基类：按 initData、initLayout、initViews 的顺序建立页面，标题栏返回时先问 canFinish
 */
public abstract class OpenAccountBaseActivity extends FragmentActivity implements AuthenticationView {

    /**
     * This field is static, so one timestamp is shared by every screen, and a tap on one page can
     * throttle a tap on the next.
     */
    private static long lastClickTime;

    protected OpenAccountTitleLayout titleLayout;
    protected BasePresenter formHandler;
    protected UserCallback requestCallback;
    protected boolean loginReported;
    protected int errorRetryCount;
    protected InputMethodManager inputMethodManager;
    protected boolean statisticsEnabled = true;
    /**
     * Created on the first showLoading call and reused after that; hideLoading works whether or
     * not it exists yet.
     */
    private LoadingDialog loadingDialog;

    abstract void initData();

    abstract void initLayout();

    abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountCallbackHolder.pushActivity(this);
        // Fetched before the init steps, so clearFocus can use it from initViews onward.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initData();
        initLayout();
        initViews();
        // This runs last because titleLayout is only non-null if a subclass assigned it during the
        // init steps. With no title bar assigned, back clicks are not wired here.
        bindBackListener();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, so a dialog that is still showing is not left
        // attached to a destroyed activity.
        hideLoading();
        AccountCallbackHolder.removeActivity(this);
        super.onDestroy();
    }

    /**
     * 标题栏返回：canFinish 为 false 时由页面自行处理
     */
    protected boolean canFinish() {
        return true;
    }

    protected void bindBackListener() {
        if (titleLayout != null) {
            titleLayout.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canFinish()) {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * 两次点击间隔小于 ms 毫秒时返回 true
     */
    public static synchronized boolean isWithinInterval(long ms) {
        long now = System.currentTimeMillis();
        // With ms 500, taps at 1000 and 1300 give 300 < 500, so the second returns true.
        // lastClickTime is not moved, so the window counts from the last accepted tap.
        if (now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    protected void showLoading() {
        // The dialog is built once, with cancel disabled, so the user cannot dismiss it; only
        // hideLoading closes it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(this).setCancelable(false).create();
        }
        // Showing a dialog on a finishing activity can fail because its window is going away. The
        // dialog is still created, so hideLoading can find it.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void clearFocus() {
        View focus = getCurrentFocus();
        if (focus != null) {
            // Hides the keyboard before dropping focus; with no focused view, nothing happens.
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            focus.clearFocus();
        }
    }

    protected void startVerifyPhone(int from, String phone, String country, String password, int requestCode) {
        OpenAccountVerifyPhoneActivity.start(this, from, phone, country, password, requestCode);
    }

    @Override
    public void showToast(final String msg) {
        // Null or empty messages are dropped, so callers can pass a server msg without checking it
        // first.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // runOnUiThread runs at once on the main thread and posts otherwise, so request callbacks
        // can call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountBaseActivity.this, msg, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onErrorCode(int code) {
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int status) {
    }

    @Override
    public void onClientResponse(OpenAccountClientResponce response, int status) {
    }

    @Override
    public void onApplyResponse(OpenAccountApplyResponse response, int status) {
    }

    @Override
    public void onAuthResponse(OpenAccountRegisterBean.Response response, int status) {
    }

    @Override
    public void onUploadResult(String json, String url, int status) {
    }

    @Override
    public void onAuthResult(OpenAccountAuthBean.Response response, int status) {
    }

    @Override
    public boolean isDialogBlocking() {
        return false;
    }

    @Override
    public void onRequestFinished() {
        // Also sent to the UI thread, because the dialog is dismissed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Override
    public void onSubmit(OpenAccountDataBean dataBean) {
    }

    @Override
    public void onError(String msg) {
        // Form errors reach the user the same way as server messages, and empty ones are ignored.
        showToast(msg);
    }

    /**
     * 登录类请求的回调：失败时提示并交给 onErrorCode，成功时交给 onUserResponse
     */
    protected static class UserCallback extends ActivityHttpCallback<OpenAccountUserRoot> {

        public UserCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int code, @NonNull OpenAccountUserRoot data) {
            // A null activity ends the callback silently, and so does a reply without meta.
            OpenAccountBaseActivity activity = getActivity();
            OpenAccountMeta meta = data.getMeta();
            if (activity == null || meta == null) {
                return;
            }
            // Meta code 0 means success. Any other code is reported twice: as a toast of its msg
            // and through onErrorCode.
            if (meta.getCode() != 0) {
                activity.showToast(meta.getMsg());
                activity.onErrorCode(meta.getCode());
            } else {
                // The status from ActivityHttpCallback is passed through unchanged.
                activity.onUserResponse(data.getResponse(), getStatus());
            }
        }
    }
}
