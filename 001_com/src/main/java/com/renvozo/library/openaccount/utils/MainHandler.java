/*
 * Lazily creates a single Handler bound to the main Looper, so code on any thread can post work to
 * the UI thread through getInstance.
 */
package com.renvozo.library.openaccount.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 绑定主线程 Looper 的单例 Handler
 */
public class MainHandler extends Handler {

    /**
     * Being volatile lets the double-checked lock in getInstance publish a fully built instance.
     */
    private static volatile MainHandler instance;

    public static MainHandler getInstance() {
        if (null == instance) {
            synchronized (MainHandler.class) {
                if (null == instance) {
                    instance = new MainHandler();
                }
            }
        }
        return instance;
    }

    private MainHandler() {
        super(Looper.getMainLooper());
    }

}
