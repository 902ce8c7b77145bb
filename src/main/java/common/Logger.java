package common;

import android.util.Log;

/**
 * Logging front for the cloud client. enabled switches the file log on, isDebug follows the
 * platform's loggable level for this tag.
 */
public final class Logger {
    private static final String TAG = "MelnoRex";

    /**
     * A mutable static flag. The methods below log whether or not it is set.
     */
    public static boolean enabled = false;

    public static boolean isDebug() {
        // Follows the platform's level for this tag, so it can change without a rebuild.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void println(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
