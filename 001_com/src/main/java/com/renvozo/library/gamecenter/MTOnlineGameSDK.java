/*
 * Static entry point through which a game uses the SDK. initApplication checks its arguments and
 * stores the config in sConfig. It then hands the config to AccountManager (debug environment
 * first, then library start), PayManager and StatisticsUploader, and registers Activity callbacks
 * on the Application through ActivityCounter. It has to run before login and pay, which rely on
 * that state. Each other public method rejects a null Activity or Context with
 * IllegalArgumentException; login, pay, getUserAuthenticateState and exitGame also demand the main
 * thread. They then delegate to AccountManager, PayManager or ExitDialogManager, and results reach
 * the game through ISDKResponse or IExitGameCallback.
 */
package com.renvozo.library.gamecenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.renvozo.library.gamecenter.callback.IExitGameCallback;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.exit.ExitDialogManager;
import com.renvozo.library.gamecenter.parser.PayParamsParser;
import com.renvozo.library.gamecenter.pay.PayManager;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ResourceUtils;
import com.renvozo.library.gamecenter.util.ToastUtils;

/**
 * 美图游戏联运SDK接入类，游戏厂商可以通过此类对游戏联运sdk进行集成。
 */
public class MTOnlineGameSDK {

    /**
     * Holds the config from the last accepted initApplication call; a later call replaces it and
     * hands the new one to the modules again.
     */
    private static MTOnlineGameSDKConfig sConfig;

    /**
     * Only static methods are offered, and the private constructor keeps the class from being
     * instantiated.
     */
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
            // Both checks run before sConfig is touched, so a rejected call leaves any earlier
            // config in place.
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK initApplication interface, the appContext param is null ");
        }

        // 进行联运参数校验
        if (sdkConfig == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK initApplication interface, the config param is null ");
        }

        // Assigned first because each init helper below reads sConfig instead of taking it as an
        // argument.
        sConfig = sdkConfig;

        //初始化操作 1、开放平台初始化接口 2、支付包初始化接口 3、统计包初始化接口
        initOpenAccount(appContext);
        initPayManager();
        initStatistics();
        registerLifecycle(appContext);
    }

    /**
     * 开放接口:初始化
     * <br/><br/>
     *
     * @param appContext 游戏的Application Context
     * @param config     游戏联运SDK的配置对象,必须传递一个非null对象,否则抛出异常
     */
    private static void initApplication2(Context appContext, MTOnlineGameSDKConfig config) {
        // A shorter setup that configures the account and pay modules only, without statistics or
        // Activity callback registration.
        if (appContext == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK initApplication interface, the appContext param is null ");
        } else if (config == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK initApplication interface, the config param is null ");
        }
        sConfig = config;
        initOpenAccount(appContext);
        initPayModule();
    }

    private static void initOpenAccount(Context appContext) {
        // The environment is chosen before initSdk runs inside AccountManager.init, so the debug
        // flag in the config is already in effect when the library starts.
        AccountManager.getInstance().setDebugMode(sConfig.getDebugMode());
        AccountManager.getInstance().init(appContext, sConfig);
    }

    /**
     * 初始化账号系统
     * @param appContext 重要的上下文环境
     */
    private static void initOpenAccount2(Context appContext) {
        AccountManager.getInstance().setDebugMode(sConfig.getDebugMode());
        AccountManager.getInstance().init(appContext, sConfig);
    }

    private static void initPayModule() {
        PayManager.getInstance().setConfig(sConfig);
    }

    /**
     * 初始化支付包
     */
    private static void initPayManager() {
        PayManager.getInstance().setConfig(sConfig);
    }

    /**
     * 初始化统计
     */
    private static void initStatistics() {
        // StatisticsUploader receives the same config object as the other modules.
        StatisticsUploader.getInstance().setConfig(sConfig);
    }

    /**
     * 注册Activity生命周期回调, 用于统计上报
     */
    private static void registerLifecycle(@NonNull Context appContext) {
        // Going through getApplicationContext lets an Activity or any other Context be passed.
        // Registration happens only if that context is an Application; otherwise it is skipped
        // without an error.
        Context context = appContext.getApplicationContext();
        if (context != null && context instanceof Application) {
            ActivityCounter.getInstance().registerCallbacks((Application) context);
        }
    }

    /**
     * 调用该接口,触发登录流程
     *
     * @param activity    当前游戏页面所在的Activity,必须传递一个非null对象,否则抛出异常
     * @param sdkCallback 登录结果回调,在sdkCallback中处理登录结果
     */
    public static void login(Activity activity, ISDKResponse<Void> sdkCallback) {
        Logger.info("MTOnlineGameSDK", "login");
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK login interface, the activity param is null ");
        } else if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK login interface in main thread");
        }
        // sdkCallback is not checked here and goes to AccountManager exactly as passed.
        AccountManager.getInstance().login(activity, sdkCallback);
    }

    /**
     * 登录接口
     * @param activity 上下文环境
     * @param response 登录响应回调接口
     */
    private static void login2(Activity activity, ISDKResponse<Void> response) {
        Logger.debug("MTOnlineGameSDK", "login");
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK login interface, the activity param is null ");
        }

        if (Looper.myLooper() != activity.getMainLooper()) {
            // 如果不是在主线程调用
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK login interface in main thread");
        }

        AccountManager.getInstance().login(activity, response);
    }


    /**
     * 该接口用于获取用户是否已经登陆
     *
     * @param context     当前Activity所在的Context,必须传递一个非null对象,否则抛出异常
     * @param sdkCallback 登录结果回调,已登录时返回{@link ResultCode#CODE_LOGIN_SUCCESS},
     *                    否则返回{@link ResultCode#CODE_LOGIN_FAIL}
     */
    public static void isLoginned(Context context, ISDKResponse<Void> sdkCallback) {
        if (context == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK isLoginned interface, the context param is null ");
        }
        Logger.info("MTOnlineGameSDK", "isLoginned");
        // No main-thread check here; the answer arrives later through the listener that
        // AccountManager.isLoggedIn registers with loginInBackground.
        AccountManager.getInstance().isLoggedIn(context, sdkCallback);
    }

    /**
     * 检查登录接口
     * @param context  重要的上下文环境
     * @param response 检查登录结果回调
     */
    private static void isLoginned2(Context context, ISDKResponse<Void> response) {
        if (context == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK isLoginned interface, the context param is null ");
        }
        Logger.debug("MTOnlineGameSDK", "isLoginned");
        // Uses checkLogin, which reads its messages by resource name instead of through R.
        AccountManager.getInstance().checkLogin(context, response);
    }

    /**
     * 获取用户ID
     *
     * @param context     当前Activity所在的Context,必须传递一个非null对象,否则抛出异常
     * @return 返回用户ID
     */
    public static String getUid(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getUid interface, the context param is null ");
        }
        // Synchronous: the value comes straight back from AccountManager, with no callback.
        return AccountManager.getInstance().getUid(context);
    }

    /**
     * 获取UID接口
     * @param appContext 重要的上下文环境
     * @return 用户UID
     */
    private static String getUid2(Context appContext) {
        if (appContext == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getUid interface, the context param is null ");
        }
        // This method returns whatever AccountManager.getUid yields, which reads
        // MTOpenAccount.getUserId.
        return AccountManager.getInstance().getUid(appContext);
    }


    /**
     * 获取访问令牌
     *
     * @param context     当前Activity所在的Context,必须传递一个非null对象,否则抛出异常
     * @return 返回访问令牌
     */
    public static String getToken(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getToken interface, the context param is null ");
        }
        // Also synchronous and without a main-thread check.
        return AccountManager.getInstance().getToken(context);
    }

    /**
     * token接口
     * @param appContext 重要的上下文环境
     */
    private static String getToken2(Context appContext) {
        if (appContext == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getToken interface, the context param is null ");
        }

        // The token comes from MTOpenAccount.getSessionToken, through AccountManager.getToken.
        return AccountManager.getInstance().getToken(appContext);
    }


    /**
     * 游戏Activity关闭时，调用该方法通知生命周期观察者做清理操作
     * <br/><br/>
     * 通常的，当游戏的Activity被关闭时才需要调用，比如在游戏的onDestroy()方法中调用。
     *
     * @param activity 被销毁的Activity
     */
    public static void onDestroy(Activity activity) {
        Logger.info("MTOnlineGameSDK.onDestroy()", "clean all the relative resources...");
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK onDestroy interface, the activity param is null ");
        }
        // Observers run newest first, under the observer list's lock.
        AccountManager.getInstance().notifyActivityDestroyed(activity);
    }

    /**
     * onDestroy接口
     * @param activity 当前activity
     */
    private static void onDestroy2(Activity activity) {
        Logger.debug("MTOnlineGameSDK.onDestroy()", "clean all the relative resources...");
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK onDestroy interface, the activity param is null ");
        }
        // Uses AccountManager.onActivityDestroy, which notifies observers the same way.
        AccountManager.getInstance().onActivityDestroy(activity);
    }


    /**
     * 开启支付流程，支付参数无效时提示错误
     *
     * @param activity    游戏当前的Activity
     * @param payParams   支付所需要的参数
     * @param sdkCallback 支付响应结果回调
     */
    public static void pay(Activity activity, String payParams, ISDKResponse<Void> sdkCallback) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK pay interface, the activity param is null ");
        } else if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK pay interface in main thread");
        }
        // The parser only decides validity; the original string, not the parsed object, is what
        // goes to PayManager.
        PayParamsParser payParamsParser = new PayParamsParser(payParams);
        if (payParamsParser.isValid()) {
            PayManager.getInstance().pay(activity, sdkCallback, payParams);
        } else {
            // On invalid parameters only a toast is shown, and sdkCallback receives no response.
            ToastUtils.show(activity.getApplicationContext(), R.string.gamecenter_pay_payparams_error_toast);
        }
    }

    /**
     * 支付接口
     * @param activity  当前的activity
     * @param payParams 支付参数
     * @param response  支付回调接口
     */
    private static void pay2(Activity activity, String payParams, ISDKResponse<Void> response) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK pay interface, the activity param is null ");
        }

        if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK pay interface in main thread");
        }

        PayParamsParser params = new PayParamsParser(payParams);
        if (params.isValid()) {
            PayManager.getInstance().pay(activity, response, payParams);
        } else {
            Context appContext = activity.getApplicationContext();
            // The toast's string id is looked up by name through ResourceUtils instead of through
            // R.
            ToastUtils.show(appContext, ResourceUtils.getStringId(appContext, "gamecenter_pay_payparams_error_toast"));
        }
    }


    /**
     * 判断用户是否已经实名认证
     *
     * @param activity    游戏当前的Activity
     * @param sdkCallback 实名认证状态回调
     */
    public static void getUserAuthenticateState(Activity activity, ISDKResponse<Integer> sdkCallback) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getUserAuthenticateState interface, the activity param is null ");
        } else if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK getUserAuthenticateState interface in main thread");
        }
        // The authentication state reaches sdkCallback as an Integer through the handler that
        // AccountManager starts.
        AccountManager.getInstance().getUserAuthenticateState(activity, sdkCallback);
    }

    /**
     * 查询用户实名认证接口
     * @param activity 当前的上下文环境
     * @param response 接口响应回调
     */
    private static void getUserAuthenticateState2(Activity activity, ISDKResponse<Integer> response) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK getUserAuthenticateState interface, the activity param is null ");
        }

        if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK getUserAuthenticateState interface in main thread");
        }

        AccountManager.getInstance().getUserAuthenticateState(activity, response);
    }

    /**
     * 开放接口:弹出游戏的退出框
     * <br/><br/>
     *
     * @param activity       游戏的Activity
     * @param exitGameCallback 退出游戏回调
     */
    public static void exitGame(Activity activity, IExitGameCallback exitGameCallback) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK exitGame interface, the activity param is null ");
        } else if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK exitGame interface in main thread");
        }
        // The dialog is shown by ExitDialogManager, which also receives the callback.
        ExitDialogManager.showExitDialog(activity, exitGameCallback);
    }

    /**
     * 退出游戏接口
     * @param activity 当前的activity
     * @param callback 退出游戏回调
     */
    private static void exitGame2(Activity activity, IExitGameCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK exitGame interface, the activity param is null ");
        }

        if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK exitGame interface in main thread");
        }

        // Both arguments are passed straight to ExitDialogManager; only the activity is null-checked
        // here.
        ExitDialogManager.showExitDialog(activity, callback);
    }
}
