/*
 * Gives Dart one native action over a method channel, moving the app's task to the background, and
 * answers every other method name as not implemented.
 */
package com.mobile.mobile_app_for_flutter;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AndroidPlug {

    private MethodChannel methodChannel;

    /**
     * The Dart side must open a channel with this exact name, or its calls never reach this
     * handler.
     */
    private static final String CHANNEL = "flutter_android_tool_channel";


    public void register(Activity activity, BinaryMessenger messenger) {
        methodChannel = new MethodChannel(messenger, CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {

            // Read for every call, even when the method is unknown.
            String id = call.argument("id");  //这个方法需要调用者的id

            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            map.put("result", "success");

            switch (call.method) {
                case "backgroundActivity":
                    // 将应用切到后台
                    activity.moveTaskToBack(true);
                    result.success("'success'");
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

}
