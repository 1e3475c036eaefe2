/*
 * Stand-in for the registrant that Flutter's tool generates from the Dart side's pubspec (not in
 * this repository): it registers the Dart packages' plugins on the engine; no plugin is built
 * here, so there is none to register. See README.md.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
