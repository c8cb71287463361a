// Stand-in for Flutter's embedding (FlutterActivity): creates one engine in onCreate and lets the
// subclass configure it, as Flutter's own activity does; there is no Dart VM behind it.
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

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine through which the Dart side reaches the plug-ins' channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
