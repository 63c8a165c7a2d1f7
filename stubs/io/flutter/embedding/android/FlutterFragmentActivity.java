// Stand-in for the Flutter embedding (not the real Flutter engine): a plain Activity that creates a
// FlutterEngine stand-in while the activity is created and lets the subclass register its channels.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Called once from onCreate with the new engine; subclasses register their channels here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate, or null before that. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
