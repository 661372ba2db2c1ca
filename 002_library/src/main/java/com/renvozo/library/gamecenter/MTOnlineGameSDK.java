package com.renvozo.library.gamecenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.renvozo.library.gamecenter.pay.PayManager;
import com.renvozo.library.gamecenter.callback.IExitGameCallback;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.exit.ExitGameManager;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ResourceUtils;
import com.renvozo.library.gamecenter.util.ToastUtils;
import com.renvozo.library.gamecenter.model.PayParams;

/**
 * 网游SDK对外提供的工具类
 */
public class MTOnlineGameSDK {

    //配置信息
    private static MTOnlineGameSDKConfig config;

    private MTOnlineGameSDK() {
    }

    /**
     * 初始化接口
     * @param appContext  SDK运行需要的上下文
     * @param sdkConfig   联运参数对象
     */
    public static void initApplication(Context appContext, MTOnlineGameSDKConfig sdkConfig) {
        // 进行联运参数校验
        if (appContext == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK initApplication interface, the appContext param is null ");
        }

        // 进行联运参数校验
        if (sdkConfig == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK initApplication interface, the config param is null ");
        }

        // The static config is stored before any subsystem is initialised, because
        // initOpenAccount, initPayManager and initStatistics all read this field rather than the
        // parameter.
        config = sdkConfig;

        //初始化操作 1、开放平台初始化接口 2、支付包初始化接口 3、统计包初始化接口
        initOpenAccount(appContext);
        // Initialisation order is accounts, then payment, then statistics, and the lifecycle hook
        // comes last, so the first Activity start can already see the statistics config.
        initPayManager();
        initStatistics();
        // Calling initApplication twice registers a second set of lifecycle callbacks and
        // overwrites config for every subsystem.
        registerLifecycle(appContext);
    }

    /**
     * 初始化账号系统
     * @param appContext 重要的上下文环境
     */
    private static void initOpenAccount(Context appContext) {
        AccountManager.getInstance().setDebugMode(config.getDebugMode());
        AccountManager.getInstance().init(appContext, config);
    }

    /**
     * 初始化支付包
     */
    private static void initPayManager() {
        PayManager.getInstance().init(config);
    }

    /**
     * 初始化统计
     */
    private static void initStatistics() {
        StatisticsUploader.getInstance().setConfig(config);
    }

    /**
     * 注册Activity生命周期回调, 用于统计上报
     */
    private static void registerLifecycle(@NonNull Context appContext) {
        Context context = appContext.getApplicationContext();
        // Lifecycle counting is skipped silently when the application context is not an
        // Application, so daily statistics are then never uploaded.
        if (context != null && context instanceof Application) {
            ActivityCounter.getInstance().registerCallbacks((Application) context);
        }
    }

    /**
     * 登录接口
     * @param activity 上下文环境
     * @param response 登录响应回调接口
     */
    public static void login(Activity activity, ISDKResponse<Void> response) {
        Logger.debug("MTOnlineGameSDK", "login");
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK login interface, the activity param is null ");
        }

        // The thread check compares loopers: a background thread without a looper gets null here,
        // which also fails the check and throws.
        if (Looper.myLooper() != activity.getMainLooper()) {
            // 如果不是在主线程调用
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK login interface in main thread");
        }

        // The login flow is handled by CheckAccountStateHandler using the config saved at
        // initialisation, so this must not be called before initApplication.
        AccountManager.getInstance().login(activity, response);
    }

    /**
     * 检查登录接口
     * @param context  重要的上下文环境
     * @param response 检查登录结果回调
     */
    public static void isLoginned(Context context, ISDKResponse<Void> response) {
        if (context == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK isLoginned interface, the context param is null ");
        }
        Logger.debug("MTOnlineGameSDK", "isLoginned");
        // Unlike login, this has no main-thread check; the response may be null and is then simply
        // not called.
        AccountManager.getInstance().checkLogin(context, response);
    }

    /**
     * 获取UID接口
     * @param appContext 重要的上下文环境
     * @return 用户UID
     */
    public static String getUid(Context appContext) {
        if (appContext == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getUid interface, the context param is null ");
        }
        // This method returns whatever AccountManager.getUid yields, which reads
        // MTOpenAccount.getAccountInfo.
        return AccountManager.getInstance().getUid(appContext);
    }

    /**
     * token接口
     * @param appContext 重要的上下文环境
     */
    public static String getToken(Context appContext) {
        if (appContext == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getToken interface, the context param is null ");
        }

        // The token comes from MTOpenAccount.getUserId, through AccountManager.getToken.
        return AccountManager.getInstance().getToken(appContext);
    }

    /**
     * onDestroy接口
     * @param activity 当前activity
     */
    public static void onDestroy(Activity activity) {
        Logger.debug("MTOnlineGameSDK.onDestroy()", "clean all the relative resources...");
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK onDestroy interface, the activity param is null ");
        }
        // Observers registered with AccountManager are notified here, newest first; nothing is
        // released unless this is called.
        AccountManager.getInstance().onActivityDestroy(activity);
    }

    /**
     * 支付接口
     * @param activity  当前的activity
     * @param payParams 支付参数
     * @param response  支付回调接口
     */
    public static void pay(Activity activity, String payParams, ISDKResponse<Void> response) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK pay interface, the activity param is null ");
        }

        if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK pay interface in main thread");
        }

        // The raw string is parsed only for validation; the original string, not the parsed
        // object, is passed on to PayManager.
        PayParams params = new PayParams(payParams);
        // When validation fails, the response callback is never invoked, and the caller learns of
        // the failure only through the toast.
        if (params.validate(activity)) {
            PayManager.getInstance().pay(activity, response, payParams);
        } else {
            Context appContext = activity.getApplicationContext();
            ToastUtils.show(appContext, ResourceUtils.getStringId(appContext, "gamecenter_pay_payparams_error_toast"));
        }
    }

    /**
     * 查询用户实名认证接口
     * @param activity 当前的上下文环境
     * @param response 接口响应回调
     */
    public static void getUserAuthenticateState(Activity activity, ISDKResponse<Integer> response) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getUserAuthenticateState interface, the activity param is null ");
        }

        if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK getUserAuthenticateState interface in main thread");
        }

        AccountManager.getInstance().getUserAuthenticateState(activity, response);
    }

    /**
     * 退出游戏接口
     * @param activity 当前的activity
     * @param callback 退出游戏回调
     */
    public static void exitGame(Activity activity, IExitGameCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK exitGame interface, the activity param is null ");
        }

        if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK exitGame interface in main thread");
        }

        // Both arguments are passed straight to ExitGameManager; only the activity is null-checked
        // here.
        ExitGameManager.exit(activity, callback);
    }
}
