/*
 * Wraps the MTOpenAccount account library behind one lazily created shared instance. init stores
 * the SDK config and starts the library; login and the state queries hand work to handler classes
 * or to MTOpenAccount and report back through ISDKResponse with ResultCode values. The config
 * saved by init is later passed to the login handler, so init needs to run before login. A
 * separate list of LifecycleObserver objects, guarded by locking the list itself, is told when the
 * host Activity is destroyed, newest observer first. Cache clearing goes to the shared
 * BitmapCache.
 */
package com.renvozo.library.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.handler.CheckAccountStateHandler;
import com.renvozo.library.gamecenter.handler.CheckUserAuthenticateHandler;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ResourceUtils;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.OpenAccountListener2;
import com.renvozo.library.openaccount.utils.BitmapCache;

import java.util.ArrayList;

/**
 * 美图游戏联运SDK账户功能组件
 */
public class AccountManager {

    /**
     * Set only by init or init2 and null until then; login passes it to the state handler as it
     * is.
     */
    private MTOnlineGameSDKConfig config;
    private static AccountManager instance;
    /**
     * Guarded by synchronizing on the list itself; it keeps observers in registration order, and
     * addObserver keeps it free of duplicates.
     */
    private final ArrayList<LifecycleObserver> observers = new ArrayList<LifecycleObserver>();

    /**
     * 生命周期观察者接口,观察宿主Activity的销毁事件
     */
    public interface LifecycleObserver {
        public void onActivityDestroy(Activity activity);
    }

    /**
     * The class-level lock makes the null check and the creation one step, so concurrent first
     * calls still share one instance.
     */
    public synchronized static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * 设置开发模式
     *
     * @param debugMode 是否为开发模式
     */
    void setDebugMode(boolean debugMode) {
        // true selects environment 1 in MTOpenAccount and false selects 0.
        if (debugMode) {
            MTOpenAccount.setEnvironment(1);
        } else {
            MTOpenAccount.setEnvironment(0);
        }
    }

    private void setDebugMode2(boolean debug) {
        if (debug) {
            MTOpenAccount.setEnvironment(1);
        } else {
            MTOpenAccount.setEnvironment(0);
        }
    }


    /**
     * 初始化帐号系统
     *
     * @param appContext 调用此方法的context,即Application Context,必须为非null
     * @param config     游戏联运SDK的配置对象,提供client_id与client_secret
     */
    void init(@NonNull Context appContext, MTOnlineGameSDKConfig config) {
        // The config is saved before initSdk so that later login calls can use it; a null config
        // throws NullPointerException at getClientId after the field has already been set to null.
        this.config = config;
        MTOpenAccount.initSdk(appContext, config.getClientId(), config.getClientSecret(), "MTOnlineGameSDK-001");
    }

    private void init2(@NonNull Context appContext, MTOnlineGameSDKConfig config) {
        this.config = config;
        MTOpenAccount.initSdk(appContext, config.getClientId(), config.getClientSecret(), "MTOnlineGameSDK-001");
    }


    /**
     * 启动登录流程
     * 参见：{@link com.renvozo.library.gamecenter.account.CheckAccountStateHandler}
     *
     * @param activity 用于启动登陆流程，不能为空
     */
    void login(Activity activity, ISDKResponse<Void> sdkResponse) {
        // Each call builds a new handler from the account package and starts it with handle(); the
        // outcome reaches sdkResponse through that handler.
        new com.renvozo.library.gamecenter.account.CheckAccountStateHandler(activity, config, sdkResponse).handle();
    }

    private void login2(Activity activity, ISDKResponse<Void> sdkCallback) {
        CheckAccountStateHandler checkAccountStateHandler = new CheckAccountStateHandler(activity, config, sdkCallback);
        checkAccountStateHandler.handle();
    }

    /**
     * 判断用户登录状态
     */
    void isLoggedIn(Context context, final ISDKResponse<Void> sdkCallback) {
        // Both messages are resolved now, while the context is at hand, and the anonymous listener
        // captures them as finals because it reports later from loginInBackground.
        final String loginFailMessage = context.getString(R.string.gamecenter_login_fail);
        final String loginSuccessMessage = context.getString(R.string.gamecenter_login_success);
        Logger.info("MTAccountSDK", "isLoginned");
        MTOpenAccount.loginInBackground(context, new OpenAccountListener2() {
            // Only success and failure are reported; onLoginStart and onLogout are ignored. A null
            // sdkCallback is allowed and the result is then dropped.
            @Override
            public void onLoginStart() {
            }

            @Override
            public void onLoginSuccess() {
                Logger.info("MTAccountSDK", "isLoginned onLoginSuccess sdkResponse is exist "+(sdkCallback !=null));
                if (sdkCallback != null) {
                    sdkCallback.onResponse(ResultCode.CODE_LOGIN_SUCCESS, loginSuccessMessage, null);
                }
            }

            @Override
            public void onLoginFailure() {
                Logger.info("MTAccountSDK", "isLoginned onLoginFailure sdkResponse is exist "+(sdkCallback !=null));
                if (sdkCallback != null) {
                    sdkCallback.onResponse(ResultCode.CODE_LOGIN_FAIL, loginFailMessage, null);
                }
            }

            @Override
            public void onLogout() {
            }
        });

    }

    /**
     * Synchronous counterpart of isLoggedIn: it returns MTOpenAccount's answer directly instead of
     * reporting through a callback.
     */
    boolean isLogined(Context appContext) {
        return MTOpenAccount.isLoggedIn(appContext);
    }

    void checkLogin(Context context, final ISDKResponse<Void> sdkResponse) {
        // Same flow as isLoggedIn, but the strings are found by resource name through
        // ResourceUtils rather than through the generated R constants, and the listener implements
        // onLoginClosed instead of onLogout.
        final String failureMsg = context.getString(ResourceUtils.getStringId(context, "gamecenter_login_fail"));
        final String successMsg = context.getString(ResourceUtils.getStringId(context, "gamecenter_login_success"));
        Logger.debug("MTAccountSDK", "isLoginned");
        MTOpenAccount.loginInBackground(context, new OpenAccountListener2() {
            @Override
            public void onLoginStart() {
                // 开始登录
            }

            @Override
            public void onLoginSuccess() {
                // 登录成功
                Logger.debug("MTAccountSDK", "isLoginned onLoginSuccess sdkResponse is exist " + (sdkResponse != null));
                if (sdkResponse != null) {
                    sdkResponse.onResponse(ResultCode.CODE_LOGIN_SUCCESS, successMsg, null);
                }
            }

            @Override
            public void onLoginFailure() {
                // 登录失败
                Logger.debug("MTAccountSDK", "isLoginned onLoginFailure sdkResponse is exist " + (sdkResponse != null));
                if (sdkResponse != null) {
                    sdkResponse.onResponse(ResultCode.CODE_LOGIN_FAIL, failureMsg, null);
                }
            }

            @Override
            public void onLoginClosed() {
                // 取消登录
            }
        });
    }

    /**
     * 获取用户ID
     */
    String getUid(Context context) {
        // Returns the user id as MTOpenAccount reports it; nothing is cached here, so each call
        // asks the library again.
        return MTOpenAccount.getUserId(context);
    }

    private String getUid2(Context appContext) {
        return MTOpenAccount.getUserId(appContext);
    }

    /**
     * 获取token
     */
    String getToken(Context context) {
        // The session token is read from MTOpenAccount on every call.
        return MTOpenAccount.getSessionToken(context);
    }

    private String getToken2(Context appContext) {
        return MTOpenAccount.getSessionToken(appContext);
    }


    /**
     * 判断用户实名认证状态
     */
    void getUserAuthenticateState(Activity activity, final ISDKResponse<Integer> sdkResponse) {
        // The handler delivers the authentication state to sdkResponse as an Integer result.
        new com.renvozo.library.gamecenter.account.CheckUserAuthenticateHandler(activity, sdkResponse).handle();
    }

    private void getUserAuthenticateState2(Activity appCompatActivity, ISDKResponse<Integer> sdkCallback) {
        CheckUserAuthenticateHandler handler = new CheckUserAuthenticateHandler(appCompatActivity, sdkCallback);
        handler.handle();
    }



    /**
     * 添加当前Activity的生命周期观察者
     * <br/><br/>
     *
     * @param observer 观察者对象,必须传递一个非null的对象,否则抛出异常
     */
    public void addObserver(LifecycleObserver observer) {
        // Null is rejected before the lock is taken, so a bad argument never waits on other
        // threads.
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (observers) {
            // contains compares with equals, so registering an equal observer a second time raises
            // IllegalStateException instead of adding a duplicate that would be notified twice.
            if (observers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            observers.add(observer);
        }
    }

    private void addObserver2(LifecycleObserver observer) {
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
     * 删除生命周期观察者
     *
     * @param observer 观察者对象，必须为非null的对象,否则抛出异常
     */
    public void removeObserver(LifecycleObserver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (observers) {
            // Unlike in addObserver, an unknown observer is not an error here: it is logged and
            // the call returns.
            int index = observers.indexOf(observer);
            if (index == -1) {
                Logger.info("MTAccountSDK", "Observer " + observer + " was not registered.");
                return;
            }
            // Removing by the index found above deletes exactly that entry.
            observers.remove(index);
        }
    }

    private void removeObserver2(LifecycleObserver observer) {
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

    /**
     * 通知观察者,Activity生命周期onDestroy事件到达
     *
     * @param activity 关闭的Activity
     */
    public void notifyActivityDestroyed(Activity activity) {
        synchronized (observers) {
            // Walks from the last index down, so the newest observer is notified first. Java locks
            // are reentrant, so an observer may call removeObserver on itself from the callback.
            // The backward walk leaves the lower indexes in place: with [A, B, C], C removes
            // itself at i = 2 and the loop goes on to B at i = 1.
            for (int i = observers.size() - 1; i >= 0; --i) {
                observers.get(i).onActivityDestroy(activity);
            }
        }
    }

    /**
     * Same backward notification, under the same lock, as notifyActivityDestroyed.
     */
    public void onActivityDestroy(Activity activity) {
        synchronized (observers) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onActivityDestroy(activity);
            }
        }
    }

    /**
     * 清除缓存数据
     *
     * @param cxt
     */
    public void clearCache(Context cxt) {
        // Empties the bitmap cache returned by BitmapCache.getInstance().
        BitmapCache.getInstance().clearCache();
    }

    public void release(Context context){
        // Does the same cache clearing as clearCache.
        BitmapCache.getInstance().clearCache();
    }
}
