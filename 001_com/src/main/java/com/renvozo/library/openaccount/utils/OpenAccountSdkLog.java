/*
 * Writes debug messages to the Android log under one tag, gated by an on/off flag and a level
 * threshold. Empty messages are dropped.
 */
package com.renvozo.library.openaccount.utils;

import android.text.TextUtils;
import android.util.Log;

public class OpenAccountSdkLog {

    private static String TAG = "OpenAccountLog";
    private static DebugLevel level = DebugLevel.VERBOSE;
    private static boolean enabled = false;

    public static void debug(String msg) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (level.isSameOrLessThan(DebugLevel.DEBUG)) {
            Log.d(OpenAccountSdkLog.TAG, msg);
        }
    }

    public enum DebugLevel implements Comparable<DebugLevel> {
        NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE;

        public static DebugLevel ALL = VERBOSE;

        /**
         * True when this level is declared at or after other. For example, VERBOSE is declared
         * after DEBUG, so the default level lets debug messages through.
         */
        public boolean isSameOrLessThan(DebugLevel other) {
            return compareTo(other) >= 0;
        }
    }
}
