/* Stand-in for Flutter's TextureRegistry: textures that Flutter shows, each with a Surface. */
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
  SurfaceProducer createSurfaceProducer();

  interface SurfaceProducer {
    long id();

    void setCallback(Callback callback);

    void setSize(int width, int height);

    Surface getSurface();

    void release();

    interface Callback {
      void onSurfaceAvailable();

      void onSurfaceCleanup();
    }
  }
}
