/*
 * Writes debug and error lines under one shared log tag, prefixed with the caller's tag, and only
 * while the static DEBUG flag is true.
 */
package com.minolia.proguard;

import android.util.Log;

public class Logger {

    public static boolean DEBUG;

    public static void logDebug(String tag, String msg) {
        if (DEBUG) {
            Log.d("YXOverseas", tag + "==>>" + msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (DEBUG) {
            Log.e("YXOverseas", tag + "==>>" + msg);
        }
    }

}
