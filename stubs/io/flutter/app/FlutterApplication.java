/*
 * Stand-in for the Flutter engine's FlutterApplication (the engine is not served): an
 * Application that Flutter apps extend. See README.md.
 */
package io.flutter.app;

import android.app.Application;

/**
 * Adds nothing to Application, unlike Flutter's, whose onCreate starts loading the engine.
 */
public class FlutterApplication extends Application {
}
