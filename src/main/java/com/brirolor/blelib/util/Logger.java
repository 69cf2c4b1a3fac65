/*
 * Static Android logging under the tag "blelib", off by default, so every level is silent until
 * setEnabled(true).
 */
package com.brirolor.blelib.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "blelib";
    private static boolean on = false;

    public static void setEnabled(boolean b) { on = b; }

    public static void verbose(String s) { if (on) Log.v(TAG, s); }
    public static void debug(String s) { if (on) Log.d(TAG, s); }
    /**
     * log and logError simply forward to debug and error.
     */
    public static void log(String s) { debug(s); }
    public static void info(String s) { if (on) Log.i(TAG, s); }
    public static void warn(String s) { if (on) Log.w(TAG, s); }
    public static void error(String s) { if (on) Log.e(TAG, s); }
    public static void logError(String s) { error(s); }
}
