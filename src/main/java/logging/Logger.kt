package logging

import android.util.Log

/**
 * Logs the place it was called from.
 */
object Logger {
    private const val TAG = "Logger"

    fun log() {
        // Index 0 is log itself, and index 1 is the method that called it.
        val caller = Throwable().stackTrace.getOrNull(1)
        Log.d(TAG, if (caller == null) "unknown caller" else "${caller.className}.${caller.methodName}:${caller.lineNumber}")
    }
}
