/*
 * Writes every line under the single tag GIServices.
 */
package com.elravo.giservices.utils;

import android.util.Log;

import com.elravo.giservices.settings.GISettings;

/**
 * The SDK's log: debug lines only while debug logging is on, warnings and errors always.
 */
public final class GILogger {
    private static final String TAG = "GIServices";

    public static void d(String message) {
        // The flag is read on each call, so SetLogging takes effect at once; callers still build
        // the message string while logging is off.
        if (GISettings.mDebugLogging) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
