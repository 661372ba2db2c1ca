/*
 * Turns the raw string callbacks of HttpRequester into a typed result for an
 * OpenAccountBaseActivity. A 200 body is parsed with GsonUtils into the class given as T and
 * passed to onResult, while other outcomes become toasts on the activity. The activity is held
 * only weakly, so every UI step first checks that it still exists and does nothing otherwise.
 * onFinish ends the request on the activity unless the activity reports its dialog as blocking.
 */
package com.renvozo.library.openaccount.network;

import android.support.annotation.NonNull;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.library.openaccount.utils.OpenAccountSdkLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;

/**
 * HttpCallback 封装一些公共回调。子类只关心成功和失败的结果
 * 成功 onResult(int code, @NonNull T result)
 *
 * @param <T> 返回数据结构
 */
public abstract class ActivityHttpCallback<T> implements HttpRequester.HttpCallback {
    /**
     * Weak so that a pending request does not keep a finished activity in memory; getActivity may
     * therefore return null.
     */
    private WeakReference<OpenAccountBaseActivity> activityRef;
    /**
     * Plain holder for subclasses; nothing in this class reads it.
     */
    private int status = 0;

    public ActivityHttpCallback(OpenAccountBaseActivity activity) {
        this.activityRef = new WeakReference<OpenAccountBaseActivity>(activity);
    }

    public OpenAccountBaseActivity getActivity() {
        return activityRef.get();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onSuccess(int code, String response, String url) {
        OpenAccountSdkLog.debug(response);
        if (code == HttpURLConnection.HTTP_OK) {
            // T is read from the generic superclass, so the instance must be of a subclass that
            // names a concrete type directly, such as an anonymous new
            // ActivityHttpCallback<Foo>(activity) {}.
            Class clz = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            try {
                Object result = GsonUtils.fromJson(response, clz);
                // A null parse result, for example from an empty body, shows the raw response as a
                // toast instead of calling onResult.
                if (result != null) {
                    onResult(code, (T) result);
                } else {
                    OpenAccountBaseActivity context = getActivity();
                    if (context != null) {
                        context.showToast(response);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            OpenAccountBaseActivity context = getActivity();
            if (context != null) {
                context.showToast(response);
            }
        }
    }

    @Override
    public void onError(int code, String error) {
        OpenAccountBaseActivity context = getActivity();
        if (context != null) {
            // The error code and text are ignored; every error shows the same network message.
            context.showToast(context.getResources().getString(R.string.account_common_network_no));
        }
    }

    /**
     * Receives only non-null parsed results; subclasses override it, and the default does nothing.
     */
    public void onResult(int code, @NonNull T data) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {
        OpenAccountBaseActivity context = getActivity();
        if (context != null && ! context.isDialogBlocking()) {
            context.onRequestFinished();
        }
    }
}
