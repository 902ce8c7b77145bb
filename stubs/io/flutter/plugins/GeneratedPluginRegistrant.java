/*
 * Stand-in for the registrant that the Flutter tool generates (Flutter is not served): this app
 * has no plugins to register.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
