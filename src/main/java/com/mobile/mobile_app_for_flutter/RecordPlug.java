/*
 * Exposes audio recording to Flutter over a method channel, passing each call on to an
 * MQAudioRecorderManager. init must come first, because it creates the manager that the start,
 * stop and cancel branches use. Each call seeds a map with the caller's id and echoes it back
 * through an on* event, except stopRecord, which sends nothing here.
 */
package com.mobile.mobile_app_for_flutter;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class RecordPlug {
    private static final String CHANNEL = "flutter_audio_tool_channel";
    private MethodChannel methodChannel;
    private MQAudioRecorderManager recorderManager;

    public void register(Activity activity, BinaryMessenger messenger) {
        methodChannel = new MethodChannel(messenger, CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {
            String id = call.argument("id");
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            map.put("result", "success");
            switch (call.method) {
                case "init":
                    // Unboxing to int means a missing maxRecordDuration argument throws a
                    // NullPointerException.
                    int maxRecordDuration = call.argument("maxRecordDuration");
                    recorderManager = new MQAudioRecorderManager(activity, maxRecordDuration, methodChannel, map);
                    recorderManager.setId(id);
                    methodChannel.invokeMethod("onInit", map);
                    break;
                case "startRecordByPath":
                    String path = call.argument("path");
                    recorderManager.setVoicePath(path);
                    // The same path is given to setVoicePath and prepareAudio, and onStartRecord
                    // is sent as soon as prepareAudio returns.
                    recorderManager.prepareAudio(path);
                    methodChannel.invokeMethod("onStartRecord", map);
                    break;
                case "stopRecord":
                    recorderManager.stopRecord();
                    break;
                case "cancelRecord":
                    recorderManager.cancel();
                    methodChannel.invokeMethod("onCancelRecord", map);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }
}
