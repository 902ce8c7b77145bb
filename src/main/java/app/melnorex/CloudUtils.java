/*
 * Builds the User-Agent header text and joins a server address with a request path, as two static
 * helpers that share no state.
 */
package app.melnorex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Builds the request URL and the User-Agent header.
 */
final class CloudUtils {
    /**
     * "package/version (Android release)", or null without a context.
     */
    static String getUserAgent(Context context) {
        if (context == null) {
            return null;
        }
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        // For a package "a.b" with versionName "2.0" on release "14" the result is "a.b/2.0
        // (Android 14)"; a missing package info gives "unknown" as the version.
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
    }

    static String buildUrl(String server, String path) {
        if (path == null || path.isEmpty()) {
            return server;
        }
        // A slash is added only when the path lacks one, so ("s", "api") and ("s", "/api") both
        // give "s/api".
        return server + (path.startsWith("/") ? path : "/" + path);
    }
}
