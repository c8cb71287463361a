// Stand-in for Flutter's embedding (BinaryMessenger): an in-process messenger with no byte codec.
// Method channels register their handlers here by name; the Dart side (a test or the start) calls
// a method by channel name and reads, in order, every invokeMethod the plug-ins made.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    /** The Dart side's answer when the handler called notImplemented. */
    public static final Object NOT_IMPLEMENTED = "<not implemented>";
    /** The Dart side's answer when the handler has not replied. */
    public static final Object NO_REPLY = "<no reply>";

    /** One invokeMethod as the Dart side received it. */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** What the plug-ins sent to the Dart side, oldest first. */
    public final List<Message> received = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invokeMethod(String channel, String method, Object arguments) {
        // Flutter's codec copies the arguments as they are at this moment.
        Object copy = arguments instanceof Map ? new HashMap<>((Map<?, ?>) arguments) : arguments;
        received.add(new Message(channel, method, copy));
    }

    /** Calls a method as the Dart side does and returns the handler's reply. */
    public Object call(String channel, String method, Map<String, Object> arguments) {
        Object[] reply = {NO_REPLY};
        // An unregistered channel throws NullPointerException here, whereas Flutter's Dart side
        // gets a MissingPluginException.
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }
}
