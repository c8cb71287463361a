/*
 * Hosts the Flutter UI, makes the status bar transparent, and connects three native channel
 * handlers to the engine's Dart messenger when the engine is configured.
 */
package com.mobile.mobile_app_for_flutter;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    private RecordPlug recordPlug;
    private PushPlug pushPlug;
    private AndroidPlug androidPlug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, so older devices keep the default bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // The null checks create and register each plug at most once per activity instance, so a
        // repeated configureFlutterEngine call keeps the first registrations.
        if (recordPlug == null) {
            recordPlug = new RecordPlug();
            recordPlug.register(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        }
        if (pushPlug == null) {
            pushPlug = new PushPlug();
            pushPlug.register(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        }
        if (androidPlug == null) {
            androidPlug = new AndroidPlug();
            androidPlug.register(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        }
    }
}
