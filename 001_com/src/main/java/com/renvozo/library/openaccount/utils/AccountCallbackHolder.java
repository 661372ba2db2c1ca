/*
 * Keeps process-wide static state for the login flow: one OpenAccountListener2 that receives
 * logout, close and success events, one LoginStateListener slot, and a stack of the activities
 * opened during login. Activities are pushed as they open and removed as they go. On login success
 * the listener is told first, then every stacked activity is finished and the stack is emptied.
 */
package com.renvozo.library.openaccount.utils;

import android.app.Activity;

import com.renvozo.library.openaccount.activity.OpenAccountLoginActivity;
import com.renvozo.library.openaccount.open.LoginStateListener;
import com.renvozo.library.openaccount.open.OpenAccountListener2;

import java.util.Stack;

/**
 * 存储activity用于登录与退出、存储listener用于监听登录退出事件
 */
public class AccountCallbackHolder {

    private static OpenAccountListener2 listener;
    private static LoginStateListener callback;
    /**
     * References stay here until removeActivity or finishAllActivities drops them.
     */
    private static Stack<Activity> activityStack = new Stack<>();


    public static void setListener(OpenAccountListener2 listener) {
        AccountCallbackHolder.listener = listener;
    }

    public static void setCallback(LoginStateListener callback) {
        AccountCallbackHolder.callback = callback;
    }

    public static void clearCallback() {
        AccountCallbackHolder.callback = null;
    }

    public static LoginStateListener getCallback() {
        return callback;
    }

    public static void clearListener() {
        AccountCallbackHolder.listener = null;
    }

    public static void pushActivity(Activity activity) {
        activityStack.push(activity);
    }

    public static void removeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    public static void notifyLogout() {
        if (listener != null) {
            listener.onLogout();
        }
    }

    /**
     * Drops only the listener; the LoginStateListener and the activity stack are left as they are.
     */
    public static void release() {
        clearListener();
    }

    public static void notifyBack() {
        if (listener != null) {
            listener.onLoginClosed();
        }
    }

    /**
     * 登录成功：通知监听并关闭登录流程中的页面
     */
    public static void notifyLoginSuccess() {
        if (listener != null) {
            listener.onLoginSuccess();
        }
        // Runs after onLoginSuccess, so the listener sees success before onLoginFinished and
        // before the pages close.
        finishAllActivities();
    }

    public static void finishAllActivities() {
        for (Activity activity : activityStack) {
            if (activity == null) continue;
            // Only login activities get RESULT_OK and trigger onLoginFinished, once per such
            // instance on the stack; other activities are just finished.
            if (activity instanceof OpenAccountLoginActivity) {
                activity.setResult(Activity.RESULT_OK);
                if (listener != null) {
                    listener.onLoginFinished();
                }
            }
            activity.finish();
        }
        // The stack is cleared once after the loop, because removing entries while iterating would
        // break the iterator.
        activityStack.clear();
    }
}
