/*
 * Stand-in for the Flutter engine's DartExecutor (not served): gives the messenger that carries
 * channel calls between the app and Dart. See README.md.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    /**
     * The executor holds a separate messenger and is not one itself, unlike Flutter's
     * DartExecutor, which implements BinaryMessenger.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
