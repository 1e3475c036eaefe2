/*
 * Stand-in for the Flutter engine (not served): holds the DartExecutor through which the app and
 * the Dart side exchange channel calls. See README.md.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    /**
     * Made with no Context and no native engine, unlike Flutter's FlutterEngine, whose
     * constructors take a Context.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
