/*
 * Stand-in for the AMap map SDK's TextureMapView: a plain view that holds the AMap and reports the
 * map loaded once it is resumed and laid out. It draws no tiles.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
  private final AMapOptions options;
  private AMap map;
  private boolean resumed;

  public TextureMapView(Context context, AMapOptions options) {
    super(context);
    this.options = options;
    addOnLayoutChangeListener((view, left, top, right, bottom, a, b, c, d) -> load());
  }

  public void onCreate(Bundle state) {
    if (!MapsInitializer.shown || !MapsInitializer.agreed || MapsInitializer.key == null) {
      throw new IllegalStateException("privacy or key not set");
    }
    map = new AMap(this, options.camera);
  }

  public AMap getMap() { return map; }

  public void onResume() {
    resumed = true;
    post(this::load);
  }

  public void onPause() { resumed = false; }

  public void onDestroy() { map = null; }

  private void load() {
    if (resumed && map != null && getWidth() > 0 && getHeight() > 0) map.loaded();
  }
}
