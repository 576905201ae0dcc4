/* Stand-in for the AMap map SDK's AMapOptions: the start camera. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class AMapOptions {
  CameraPosition camera;

  public AMapOptions camera(CameraPosition position) {
    camera = position;
    return this;
  }
}
