// Stand-in for Flutter's FlutterEngine (Flutter is not served): holds the Dart executor through
// which the app's method channels reach the Dart side, which a test or run plays.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
