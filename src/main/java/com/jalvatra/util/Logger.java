/*
 * Static methods that forward each message at a fixed level to android.util.Log under the tag
 * Tunnel; SipRegistrationTest reads its lines back through ShadowLog.
 */
package com.jalvatra.util;

import android.util.Log;

/**
 * Writes the application's log lines to android.util.Log under one tag.
 */
public final class Logger {
    private static final String TAG = "Tunnel";

    /**
     * Private, so the class is never instantiated.
     */
    private Logger() {
    }

    public static void verbose(final String message) {
        Log.v(TAG, message);
    }

    public static void debug(final String message) {
        Log.d(TAG, message);
    }

    public static void info(final String message) {
        Log.i(TAG, message);
    }

    public static void info(final String message, final Throwable throwable) {
        Log.i(TAG, message, throwable);
    }

    public static void warn(final String message) {
        Log.w(TAG, message);
    }

    public static void error(final String message) {
        Log.e(TAG, message);
    }

    public static void error(final Throwable throwable) {
        // String.valueOf uses the throwable's toString as the message, and "null" for a null
        // argument.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
