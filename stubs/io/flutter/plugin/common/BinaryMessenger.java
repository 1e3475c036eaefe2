/*
 * Stand-in for the Flutter engine's BinaryMessenger (not served). Instead of carrying encoded
 * messages to a Dart VM, it plays the Dart side for the host (an example, a test): callFromDart
 * calls the handler that the app set on a channel and returns its Reply, and getCallsToDart lists
 * every invokeMethod that the app made toward Dart, in order. See README.md.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here, where Flutter's BinaryMessenger is an interface.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> callsToDart = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * The channel name is not kept, so calls from every channel land in one list, unlike Flutter's
     * messenger, which sends each message as encoded bytes on its named channel.
     */
    void send(MethodCall call) {
        callsToDart.add(call);
    }

    public List<MethodCall> getCallsToDart() {
        return callsToDart;
    }

    public Reply callFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No handler on channel " + channel);
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What the app answered to one call from Dart. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code + ": " + message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!answered) return "(no reply)";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode;
            return String.valueOf(value);
        }
    }
}
