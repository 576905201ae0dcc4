/* Stand-in for the AMap map SDK's MarkerOptions. */
package com.amap.api.maps.model;

public final class MarkerOptions {
  private LatLng position;

  public MarkerOptions position(LatLng value) {
    position = value;
    return this;
  }

  public LatLng getPosition() { return position; }
}
