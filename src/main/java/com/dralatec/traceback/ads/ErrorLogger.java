/*
 * The fatal flag picks the level, Log.wtf when set and Log.e otherwise, and the throwable is
 * always passed along.
 */
package com.dralatec.traceback.ads;

import android.util.Log;

/** Writes the library's errors to the Android log. */
final class ErrorLogger {
    private ErrorLogger() {
    }

    static void log(String tag, String message, Throwable error, boolean fatal) {
        if (fatal) {
            Log.wtf(tag, message, error);
        } else {
            Log.e(tag, message, error);
        }
    }
}
