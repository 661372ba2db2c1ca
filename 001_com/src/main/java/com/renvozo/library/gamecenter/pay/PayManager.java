/*
 * Starts a payment in the separate pay service app. PayInstaller first makes sure that app is
 * installed. The service's activity is then launched by explicit action and package, with a bundle
 * holding a binder callback, the pay parameters, SDK config values and the host's version name.
 * The config is static and set through setConfig; buildPayBundle dereferences it, so setConfig
 * must run before pay reaches the launch step.
 */
package com.renvozo.library.gamecenter.pay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;
import com.renvozo.library.gamecenter.PayResponseCallbackImp;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.common.ConfigParcelable;
import com.renvozo.library.gamecenter.common.PayResponseCallbackParcelable;
import com.renvozo.library.gamecenter.util.Logger;

public class PayManager {

    private static PayManager instance;

    /**
     * This is static, so every caller of the singleton shares it.
     */
    private static MTOnlineGameSDKConfig config;

    private PayManager() {
    }

    /**
     * Synchronized lazy creation means concurrent first calls still produce a single instance.
     */
    public static synchronized PayManager getInstance() {
        if (null == instance) {
            instance = new PayManager();
        }
        return instance;
    }

    public void setConfig(MTOnlineGameSDKConfig sdkConfig) {
        config = sdkConfig;
    }

    /**
     * When the pay service is already installed, the activity is launched synchronously. Otherwise
     * the anonymous callback, which holds the activity, runs once the install broadcast arrives.
     */
    public void pay(final Activity activity, final ISDKResponse<Void> response, final String payParams) {
        PayInstaller.from(activity).install(new PayInstaller.InstallCallback() {
            @Override
            public void onInstalled() {
                Logger.info("MTPayManager", "MTPayManager pay");
                if (null != activity) {
                    Logger.info("MTPayManager", "MTPayManager pay invoke activity");
                    startPayActivity(activity, response, payParams);
                }
            }
        });
    }

    private void startPayActivity(Activity activity, ISDKResponse<Void> response, String payParams) {
        try {
            Intent intent = new Intent();
            String versionName = getVersionName(activity);
            Bundle payBundle = buildPayBundle(response, payParams, versionName);
            intent.putExtras(payBundle);
            intent.setAction("meitu.intent.action.game.pay");
            intent.setPackage("com.renvozo.gamecenter.payservice");
            Logger.debug("MTPayManager", "payParams : " + payParams);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the host app's versionName, or "" when the package lookup fails.
     */
    private String getVersionName(Context context) {
        String res = "";
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
            if (null == pi) {
                return res;
            }
            res = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    private Bundle buildPayBundle(ISDKResponse<Void> response, String payParams, String versionName) {
        Bundle bundle = new Bundle();
        // The response is wrapped in a binder so the pay app can report results back across
        // processes.
        PayResponseCallbackImp responseCallbackHandler = new PayResponseCallbackImp(response);
        bundle.putParcelable("response_callback", new PayResponseCallbackParcelable(responseCallbackHandler
                .asBinder()));
        bundle.putString("pay_params", payParams);
        // Orientation is sent as an int: LANDSCAPE gives 0 and any other value gives 1.
        int orientation = config.getScreenOrientation() == MTOnlineGameSDKConfig.MTScreenOrientation.LANDSCAPE ?
                0 :
                1;
        bundle.putParcelable("config", new ConfigParcelable(config.getClientId(), orientation,
                config.getDebugMode()));
        bundle.putString("cp_version_name", versionName);
        return bundle;
    }
}
