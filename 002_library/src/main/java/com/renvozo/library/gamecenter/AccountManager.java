package com.renvozo.library.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.renvozo.library.gamecenter.account.CheckAccountStateHandler;
import com.renvozo.library.gamecenter.account.CheckUserAuthenticateHandler;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.CacheCleaner;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ResourceUtils;
import com.renvozo.library.openaccount.open.LoginListener;
import com.renvozo.library.openaccount.open.MTOpenAccount;

import java.util.ArrayList;

/**
 * 账号系统交互管理类, 单例
 */
public class AccountManager {
    /**
     * This field is set by init and stays null before initApplication, so login before init hands
     * CheckAccountStateHandler a null config.
     */
    private MTOnlineGameSDKConfig config;

    private static AccountManager instance;

    private final ArrayList<Observer> observers = new ArrayList<>();

    /**
     * This is a lazy singleton; synchronized makes concurrent first calls share one instance.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    void setDebugMode(boolean debug) {
        if (debug) {
            // A debug config selects environment 1 and a release config selects environment 0.
            MTOpenAccount.setEnvironment(1);
        } else {
            MTOpenAccount.setEnvironment(0);
        }
    }

    void init(@NonNull Context appContext, MTOnlineGameSDKConfig config) {
        this.config = config;
        // The fixed fourth argument is sent to initSdk unchanged for every host app.
        MTOpenAccount.initSdk(appContext, config.getClientId(), config.getClientSecret(), "MTOnlineGameSDK-001");
    }

    void login(Activity activity, ISDKResponse<Void> sdkResponse) {
        new CheckAccountStateHandler(activity, config, sdkResponse).handle();
    }

    boolean isLogined(Context appContext) {
        return MTOpenAccount.isLoggedIn(appContext);
    }

    void checkLogin(Context context, final ISDKResponse<Void> sdkResponse) {
        // Both messages are resolved before the background login starts, so the listener does not
        // need the context later.
        final String failureMsg = context.getString(ResourceUtils.getStringId(context, "gamecenter_login_fail"));
        final String successMsg = context.getString(ResourceUtils.getStringId(context, "gamecenter_login_success"));
        Logger.debug("MTAccountSDK", "isLoginned");
        MTOpenAccount.loginInBackground(context, new LoginListener() {
            @Override
            public void onLoginStart() {
                // 开始登录
            }

            @Override
            public void onLoginSuccess() {
                // 登录成功
                Logger.debug("MTAccountSDK", "isLoginned onLoginSuccess sdkResponse is exist " + (sdkResponse != null));
                if (sdkResponse != null) {
                    // A success reports code 0 and a failure reports code -20; a start or a cancel
                    // never calls the response at all.
                    sdkResponse.onResponse(0, successMsg, null);
                }
            }

            @Override
            public void onLoginFailure() {
                // 登录失败
                Logger.debug("MTAccountSDK", "isLoginned onLoginFailure sdkResponse is exist " + (sdkResponse != null));
                if (sdkResponse != null) {
                    sdkResponse.onResponse(-20, failureMsg, null);
                }
            }

            @Override
            public void onLoginCancel() {
                // 取消登录
            }
        });
    }

    String getUid(Context appContext) {
        // The value returned as the UID is read from getAccountInfo.
        return MTOpenAccount.getAccountInfo(appContext);
    }

    String getToken(Context appContext) {
        // The value returned as the token is read from getUserId.
        return MTOpenAccount.getUserId(appContext);
    }

    void getUserAuthenticateState(Activity activity, final ISDKResponse<Integer> sdkResponse) {
        new CheckUserAuthenticateHandler(activity, sdkResponse).handle();
    }

    /**
     * 观察者订阅Activity等的生命周期回调
     */
    public static interface Observer {
        void onDestroy(Activity activity);
    }

    /**
     * Registering the same observer twice is a programming error and throws, so each observer is
     * notified at most once per destroy.
     */
    public void addObserver(Observer observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (observers) {
            if (observers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            observers.add(observer);
        }
    }

    /**
     * Removing an observer that was never added only logs and returns, unlike addObserver, which
     * throws on misuse.
     */
    public void removeObserver(Observer observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (observers) {
            int index = observers.indexOf(observer);
            if (index == -1) {
                Logger.debug("MTAccountSDK", "Observer " + observer + " was not registered.");
                return;
            }
            observers.remove(index);
        }
    }

    public void onActivityDestroy(Activity activity) {
        synchronized (observers) {
            // Iteration runs backwards by index while the lock is held; an observer that calls
            // removeObserver on itself from onDestroy re-enters the same lock and only shifts
            // later elements, which the loop has already passed.
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onDestroy(activity);
            }
        }
    }

    public void release(Context context){
        CacheCleaner.clean(context);
    }
}
