package com.mobile.mobile_app_for_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Dart side as the tests and the start play it: launches MainActivity and talks over its channels. */
class DartSide {

    static final String AUDIO_CHANNEL = "flutter_audio_tool_channel";
    static final String NOTIFICATION_CHANNEL = "flutter_notification_tool_channel";
    static final String ANDROID_CHANNEL = "flutter_android_tool_channel";

    /**
     * setup() takes the activity through onCreate, where the engine is made and configured, so the
     * messenger below exists only after it.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

    /** Calls a method with its arguments given as key, value, key, value… and returns the reply. */
    Object call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // An odd count throws ArrayIndexOutOfBoundsException on the last key, and a key that is
        // not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Only a reply given before onMethodCall returns is seen. A later one leaves NO_REPLY.
        return messenger.call(channel, method, arguments);
    }

    /** Runs what other threads posted to the UI thread, then gives the arguments of each message named so. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> received(String method) {
        // Replies posted to the main Looper, such as task listeners, reach received only once it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, Object>> found = new ArrayList<>();
        // received is never cleared, so each call also returns the matches found by earlier calls.
        for (BinaryMessenger.Message message : messenger.received) {
            if (message.method.equals(method)) {
                found.add((Map<String, Object>) message.arguments);
            }
        }
        return found;
    }
}
