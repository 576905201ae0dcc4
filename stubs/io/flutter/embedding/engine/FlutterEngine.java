/*
 * Stand-in for the Flutter embedding's FlutterEngine: the Dart executor whose messenger carries
 * method channels, a renderer that is the TextureRegistry (each SurfaceProducer draws into a real
 * Surface over a SurfaceTexture), and the platform views controller.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewsController platformViews;
  private long nextTexture;
  private final TextureRegistry renderer = () -> new TextureRegistry.SurfaceProducer() {
    final long id = nextTexture++;
    final SurfaceTexture texture = new SurfaceTexture(false);
    Surface surface = new Surface(texture);
    Callback callback;

    @Override public long id() { return id; }
    @Override public void setCallback(Callback value) { callback = value; }
    @Override public void setSize(int width, int height) {
      texture.setDefaultBufferSize(width, height);
    }
    @Override public Surface getSurface() { return surface; }
    @Override public void release() { surface.release(); texture.release(); }
  };

  public FlutterEngine(Activity activity) {
    platformViews = new PlatformViewsController(activity);
  }

  public DartExecutor getDartExecutor() { return dartExecutor; }

  public TextureRegistry getRenderer() { return renderer; }

  public PlatformViewsController getPlatformViewsController() { return platformViews; }
}
