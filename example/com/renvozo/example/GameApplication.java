/*
 * Sets up the game SDK once for each process, before any activity starts, with a client id and
 * secret, turning debug mode on before passing the config in.
 */
package com.renvozo.example;

import android.app.Application;

import com.renvozo.library.gamecenter.MTOnlineGameSDK;
import com.renvozo.library.gamecenter.MTOnlineGameSDKConfig;

/**
 * 示例游戏的 Application：以调试模式初始化游戏联运SDK
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MTOnlineGameSDKConfig config = new MTOnlineGameSDKConfig("example_client_id", "example_client_secret");
        config.setDebugMode(true);
        MTOnlineGameSDK.initApplication(this, config);
    }
}
