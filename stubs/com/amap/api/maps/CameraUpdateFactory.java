/* Stand-in for the AMap map SDK's CameraUpdateFactory and CameraUpdate. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
    return new CameraUpdate(new CameraPosition(target, zoom, 0F, 0F));
  }

  public static final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) { this.position = position; }
  }
}
