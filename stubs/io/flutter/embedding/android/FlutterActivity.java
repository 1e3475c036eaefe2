/*
 * Stand-in for the Flutter engine's FlutterActivity (the engine is not served): on create it makes
 * a FlutterEngine and hands it to configureFlutterEngine, as the real one does before the Dart UI
 * runs. The Dart side is played by the engine's BinaryMessenger. See README.md.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Does nothing here, unlike Flutter's, whose default registers the generated plugins on the
     * engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
