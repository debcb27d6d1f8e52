/*
 * Writes debug and info messages to the Android log only while AppHelper.isActive() returns true;
 * otherwise the messages are dropped.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    public static void debug(String tag, String message) {
        if (AppHelper.isActive()) {
            Log.d(tag, message);
        }
    }

    static void info(String tag, String message) {
        if (AppHelper.isActive()) {
            Log.i(tag, message);
        }
    }
}
