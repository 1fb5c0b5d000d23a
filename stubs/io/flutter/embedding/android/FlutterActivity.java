// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android): an Activity that takes its
// engine from provideFlutterEngine and shows a plain view in place of the Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        TextView view = new TextView(this);
        view.setText("Flutter " + (flutterEngine.getInitialRoute() == null ? "/" : flutterEngine.getInitialRoute()));
        setContentView(view);
    }

    /**
     * When this returns null, the real FlutterActivity creates its own engine; this stub expects
     * one to be returned.
     */
    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
