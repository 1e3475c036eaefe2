/*
 * Stand-in for the Flutter engine's MethodCall (not served): a method name and its arguments, a
 * Map of named values. See README.md.
 */
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Only Map arguments are read, unlike Flutter's, which also reads a JSONObject.
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }
}
