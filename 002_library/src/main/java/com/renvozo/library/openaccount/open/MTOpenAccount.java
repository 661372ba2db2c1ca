package com.renvozo.library.openaccount.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.openaccount.activity.OpenAccountToggleActivity;
import com.renvozo.library.openaccount.bean.OpenAccountBaseBean;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.TokenInfoRequester;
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
        OpenAccountManager.setEnvironment(environment);
    }

    /**
     * 初始化sdk
     */
    public static void initSdk(@NonNull Context context,String appId,String countryCode,String phone) {
        OpenAccountManager.init(context,appId,countryCode,phone);
    }

    /**
     * 登录
     */
    public static void login(Activity activity, OpenAccountListener2 loginListener) {
        OpenAccountManager.login(activity, loginListener);
    }

    /**
     * 后台登录
     */
    public static void loginInBackground(Context activity, OpenAccountListener2 loginListener) {
        // Checks the stored login against the server without opening the login screen.
        OpenAccountManager.checkLoginState(activity, loginListener);
    }

    /**
     * 获取sdk是否已登录
     *
     * @param context
     * @return sdk是否已登录
     */
    public static boolean isLoggedIn(Context context) {
        return OpenAccountManager.isLoggedIn(context);
    }

    /**
     * 获取用户id
     *
     * @param context
     * @return 用户id
     */
    public static String getUserId(Context context) {
        return OpenAccountManager.getUserId(context);
    }

    /**
     * 获取用户token
     *
     * @param context
     * @return session
     */
    public static String getSessionToken(Context context) {
        return OpenAccountManager.getSessionToken(context);
    }

    /**
     * 获取用户信息 json
     *
     * @param context
     * @return 用户信息 json
     */
    public synchronized static String getAccountInfo(Context context) {
        return OpenAccountManager.getAccountInfo(context);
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
     * 不带uid的回调登录，打开账号切换页
     *
     * @param callback
     */
    public static void loginWithCallback(Activity activity, LoginStateListener callback) {
        AccountCallbackHolder.setCallback(callback);
        loginWithAppKey(activity, "", "", null);
    }

    /**
     * 回调类型登录
     *
     * @param callback
     */
    public static void loginWithAppKey(final Activity activity, final String uid, final String phone, final AccountOperationCallback callback) {
        // A null activity makes this a silent no-op: no callback method is invoked, so callers
        // cannot rely on onAccountInvalid for this case.
        if (activity == null) {
            return;
        }
        // The application context is captured so the background work does not depend on the
        // activity staying alive.
        final Context context = activity.getApplicationContext();
        // Either uid or phone being empty (including the empty strings passed by loginWithCallback)
        // skips authorization and opens the account toggle page instead.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(phone)) {
            activity.startActivity(new Intent(activity, OpenAccountToggleActivity.class));
        } else {
            // Reading and decrypting the stored token happens off the calling thread; the listener
            // methods below are therefore invoked from whatever thread TokenInfoRequester uses, not
            // necessarily the main thread.
            ExecutorUtils.execute(new Runnable() {
                @Override
                public void run() {
                    String storedToken = AccountStorage.getAccessTokenForUid(context, uid);
                    final String accessToken = MtSecret.decrypt(storedToken, null);
                    TokenInfoRequester.requestTokenInfo(context, accessToken, false, new OpenAccountListener2() {
                        @Override
                        public void onLoginStart() {
                            if (callback != null) {
                                callback.onStart();
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }

                        @Override
                        public void onLoginSuccess() {
                            // The uid is recorded as the logged-in user only on success, before the
                            // caller is told.
                            OpenAccountManager.saveUserId(context, uid);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onLoginFailure() {
                            if (callback != null) {
                                callback.onAccountInvalid();
                            }
                        }
                    }, new TokenInfoRequester.TokenCheckCallback() {
                        @Override
                        public void onValid() {
                            // The uid and phone are stored only once
                            // the token check reports onValid, so a failed attempt leaves the
                            // previous values in place.
                            DeviceUtils.saveUserAccount(context, uid, phone);
                            OpenAccountManager.saveUserId(context, uid);
                        }
                    });
                }
            });
        }
    }

    /**
     * 查询实名认证状态
     */
    public static void bindAccount(Activity activity, OpenAccountListener mWrapperListener) {
        OpenAccountManager.checkIdentity(activity, mWrapperListener);
    }

    /**
     * 打开实名认证页
     *
     * @param activity：context环境
     * @param listener：实名认证结果回调
     */
    public static void unbindAccount(Activity activity, OpenAccountListener listener) {
        OpenAccountManager.startAuthentication(activity, listener);
    }

    /**
     * 获取SDKVersion
     */
    public static int getSdkVersion() {
        String version = OpenAccountManager.getSdkVersion(null);
        return TextUtils.isEmpty(version) ? 0 : Integer.parseInt(version);
    }

    /**
     * 实名认证返回的年龄
     */
    public static int getAge() {
        return OpenAccountManager.getAge();
    }
}
