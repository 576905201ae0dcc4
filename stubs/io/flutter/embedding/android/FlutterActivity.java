/*
 * Stand-in for the Flutter embedding's FlutterActivity (the embedding is not on Maven Central): an
 * Activity whose onCreate makes a FlutterEngine and hands it to configureFlutterEngine, and whose
 * onDestroy hands it to cleanUpFlutterEngine. No Dart runs; the console and the tests are Dart.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine engine;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    engine = new FlutterEngine(this);
    configureFlutterEngine(engine);
  }

  public void configureFlutterEngine(FlutterEngine engine) {}

  public void cleanUpFlutterEngine(FlutterEngine engine) {}

  public FlutterEngine getFlutterEngine() { return engine; }

  @Override protected void onDestroy() {
    cleanUpFlutterEngine(engine);
    super.onDestroy();
  }
}
