/*
 * Stand-in for the Flutter engine's MethodChannel (not served): a named channel on the messenger,
 * with the handler of calls from Dart and invokeMethod toward Dart. See README.md.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        // The call is recorded unencoded and without this channel's name, unlike Flutter's, which
        // encodes it and sends it on this channel.
        messenger.send(new MethodCall(method, arguments));
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
