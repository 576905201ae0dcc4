/* Stand-in for the AMap map SDK's Marker: a point on its map until removed. */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
  private final AMap map;
  private final LatLng position;

  public Marker(AMap map, LatLng position) {
    this.map = map;
    this.position = position;
  }

  public LatLng getPosition() { return position; }

  public void remove() { map.getMapScreenMarkers().remove(this); }
}
