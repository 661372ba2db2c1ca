package com.renvozo.library.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.renvozo.library.gamecenter.callback.IExitGameCallback;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.exit.ExitDialogManager;
import com.renvozo.library.gamecenter.parser.PayParamsParser;
import com.renvozo.library.gamecenter.pay.PayManager;
import com.renvozo.library.gamecenter.util.LogUtil;
import com.renvozo.library.gamecenter.util.ToastUtil;

/**
 * 美图游戏联运SDK接入类，游戏厂商可以通过此类对游戏联运sdk进行集成。
 */
public class MTOnlineGameSDK {

    /**
     * Set only by initApplication. Other entry points do not check that it was set first.
     */
    private static MTOnlineGameSDKConfig sConfig;

    /**
     * All members are static, so instances are never created.
     */
    private MTOnlineGameSDK() {
    }

    /**
     * 开放接口:初始化
     * <br/><br/>
     *
     * @param appContext 游戏的Application Context
     * @param config     游戏联运SDK的配置对象,必须传递一个非null对象,否则抛出异常
     */
    public static void initApplication(Context appContext, MTOnlineGameSDKConfig config) {
        if (appContext == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK initApplication interface, the appContext param is null ");
        } else if (config == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK initApplication interface, the config param is null ");
        }
        // Assigned before the two init steps because both of them read sConfig.
        sConfig = config;
        // Account setup runs before the pay module gets the config.
        initOpenAccount(appContext);
        initPayModule();
    }

    private static void initOpenAccount(Context appContext) {
        AccountManager.getInstance().setDebugMode(sConfig.getDebugMode());
        AccountManager.getInstance().init(appContext, sConfig);
    }

    private static void initPayModule() {
        PayManager.getInstance().setConfig(sConfig);
    }

    /**
     * 调用该接口,触发登录流程
     *
     * @param activity    当前游戏页面所在的Activity,必须传递一个非null对象,否则抛出异常
     * @param sdkCallback 登录结果回调,在sdkCallback中处理登录结果
     */
    public static void login(Activity activity, ISDKResponse<Void> sdkCallback) {
        LogUtil.info("MTOnlineGameSDK", "login");
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK login interface, the activity param is null ");
        } else if (Looper.myLooper() != activity.getMainLooper()) {
            throw new IllegalArgumentException("Please Invoke the MTOnlineGameSDK login interface in main thread");
        }
        AccountManager.getInstance().login(activity, sdkCallback);
    }


    /**
     * 该接口用于获取用户是否已经登陆
     *
     * @param context     当前Activity所在的Context,必须传递一个非null对象,否则抛出异常
     * @param sdkCallback 登录结果回调,已登录时返回{@link ResultCode#CODE_LOGIN_SUCCESS},
     *                    否则返回{@link ResultCode#CODE_LOGIN_FAIL}
     */
    public static void isLoginned(Context context, ISDKResponse<Void> sdkCallback) {
        // Unlike login and pay, this method does not require the main thread.
        if (context == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK isLoginned interface, the context param is null ");
        }
        LogUtil.info("MTOnlineGameSDK", "isLoginned");
        AccountManager.getInstance().isLoggedIn(context, sdkCallback);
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
        return AccountManager.getInstance().getUid(context);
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
        return AccountManager.getInstance().getToken(context);
    }


    /**
     * 游戏Activity关闭时，调用该方法通知生命周期观察者做清理操作
     * <br/><br/>
     * 通常的，当游戏的Activity被关闭时才需要调用，比如在游戏的onDestroy()方法中调用。
     *
     * @param activity 被销毁的Activity
     */
    public static void onDestroy(Activity activity) {
        // This is logged before the null check, so it also appears when the call then throws.
        LogUtil.info("MTOnlineGameSDK.onDestroy()", "clean all the relative resources...");
        if (activity == null) {
            throw new IllegalArgumentException("Invoked the MTOnlineGameSDK onDestroy interface, the activity param is null ");
        }
        AccountManager.getInstance().notifyActivityDestroyed(activity);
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
        // The parser is used only to validate. PayManager receives the raw string, not the parsed
        // values.
        PayParamsParser payParamsParser = new PayParamsParser(payParams);
        if (payParamsParser.isValid()) {
            PayManager.getInstance().pay(activity, sdkCallback, payParams);
        } else {
            // When the params are invalid, only a toast is shown and sdkCallback is never called.
            ToastUtil.show(activity.getApplicationContext(), R.string.gamecenter_pay_payparams_error_toast);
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
        AccountManager.getInstance().getUserAuthenticateState(activity, sdkCallback);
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
        ExitDialogManager.showExitDialog(activity, exitGameCallback);
    }
}
