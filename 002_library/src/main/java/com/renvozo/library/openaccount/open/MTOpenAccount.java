package com.renvozo.library.openaccount.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.openaccount.activity.OpenAccountToggleActivity;
import com.renvozo.library.openaccount.bean.OpenAccountBaseBean;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AppAuthorizer;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.LoginCallbackHolder;
import com.renvozo.library.openaccount.utils.ResponseHandler;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.secret.MtSecret;

/*
 * 开发者提供 接入OpenAccount Sdk 所需要使用到的 api
 *
 */
public class MTOpenAccount {

    /**
     * 设置启用环境
     */
    public static void setEnvironment(int environment) {
        AppInfo.setEnvironment(environment);
    }

    /**
     * 初始化sdk
     */
    public static void initSdk(@NonNull Context context,String appId,String countryCode,String phone) {
        AppInfo.init(context,appId,countryCode,phone);
    }

    /**
     * 登录
     */
    public static void login(Activity activity, LoginListener loginListener) {
        AppInfo.login(activity, loginListener);
    }

    /**
     * 后台登录
     */
    public static void loginInBackground(Context activity, LoginListener loginListener) {
        // Shares the same AppInfo.login path as login, just typed to accept any Context.
        AppInfo.login(activity, loginListener);
    }

    /**
     * 获取sdk是否已登录
     *
     * @param context
     * @return sdk是否已登录
     */
    public static boolean isLoggedIn(Context context) {
        return AppInfo.isLoggedIn(context);
    }

    /**
     * 获取用户id
     *
     * @param context
     * @return 用户id
     */
    public static String getUserId(Context context) {
        return AppInfo.getUserId(context);
    }

    /**
     * 获取用户token
     *
     * @param context
     * @return session
     */
    public static String getSessionToken(Context context) {
        return AppInfo.getSessionToken(context);
    }

    /**
     * 获取用户信息 json
     *
     * @param context
     * @return 用户信息 json
     */
    public synchronized static String getAccountInfo(Context context) {
        return AppInfo.getAccountInfo(context);
    }

    /**
     * 用户信息
     */
    public static class UserAccount extends OpenAccountBaseBean {

        private String uid;

        private String phone;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }

    /**
     * 不带appId的回调登录，打开账号切换页
     *
     * @param callback
     */
    public static void loginWithCallback(Activity activity, LoginCallback callback) {
        loginWithAppKey(activity, "", "", callback);
    }

    /**
     * 回调类型登录
     *
     * @param callback
     */
    public static void loginWithAppKey(final Activity activity, final String appId, final String appKey, final LoginCallback callback) {
        // A null activity makes this a silent no-op: no callback method is invoked, so callers
        // cannot rely on onFailure for this case.
        if (activity == null) {
            return;
        }
        // The application context is captured so the background work does not depend on the
        // activity staying alive.
        final Context context = activity.getApplicationContext();
        // Either id or key being empty (including the empty strings passed by loginWithCallback)
        // skips authorization and opens the account toggle page instead; the callback is parked in
        // LoginCallbackHolder for that page to use.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            LoginCallbackHolder.setCallback(callback);
            activity.startActivity(new Intent(activity, OpenAccountToggleActivity.class));
        } else {
            // Fetching and decrypting the secret happens off the calling thread; the listener
            // methods below are therefore invoked from whatever thread AppAuthorizer uses, not
            // necessarily the main thread.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    String ss = ResponseHandler.getEncryptedSecret(context, appId);
                    final String secret = MtSecret.decrypt(ss, null);
                    AppAuthorizer.authorize(context, secret, false, new LoginListener() {
                        @Override
                        public void onStart() {
                            if (callback != null) {
                                callback.onStart();
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }

                        @Override
                        public void onSuccess() {
                            // The app id is recorded as the login app only on success, before the
                            // caller is told.
                            AccountPrefs.saveLoginAppId(context, appId);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }, new AppAuthorizer.OnAuthorizedListener() {
                        @Override
                        public void onAuthorized() {
                            // The key, app id and decrypted secret are stored only once
                            // authorization reports onAuthorized, so a failed attempt leaves the
                            // previous values in place.
                            AccountPrefs.saveAppKey(context, appId, appKey);
                            AppInfo.setAppId(context, appId);
                            AppInfo.setAppSecret(context, secret);
                        }
                    });
                }
            });
        }
    }

    /**
     * 绑定账号
     */
    public static void bindAccount(Activity activity, OpenAccountListener mWrapperListener) {
        AppInfo.bindAccount(activity, mWrapperListener);
    }

    /**
     * 解绑账号
     *
     * @param activity：context环境
     * @param listener：自定义解绑接口
     */
    public static void unbindAccount(Activity activity, OpenAccountListener listener) {
        AppInfo.unbindAccount(activity, listener);
    }

    /**
     * 获取SDKVersion
     */
    public static int getSdkVersion() {
        return AppInfo.getSdkVersion();
    }
}
