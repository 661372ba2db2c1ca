/*
 * Thin wrappers over android.util.Log at verbose, debug and info levels. String.valueOf turns a
 * null message into "null" instead of failing.
 */
package com.renvozo.library.gamecenter.util;

import android.util.Log;

/**
 * 游戏联运SDK的日志输出
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
