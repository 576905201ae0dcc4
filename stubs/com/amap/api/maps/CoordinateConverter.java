/*
 * Stand-in for the AMap map SDK's CoordinateConverter: GPS (WGS-84) to the map's GCJ-02 datum by
 * the published formula; points outside mainland China's box are left as they are.
 */
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {
  public enum CoordType { GPS }

  private static final double A = 6378245.0;
  private static final double EE = 0.00669342162296594323;
  private LatLng source;

  public CoordinateConverter(Context context) {}

  public CoordinateConverter from(CoordType type) { return this; }

  public CoordinateConverter coord(LatLng point) {
    source = point;
    return this;
  }

  public LatLng convert() {
    double lat = source.latitude, lon = source.longitude;
    if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) return source;
    double x = lon - 105.0, y = lat - 35.0;
    double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
        + 0.2 * Math.sqrt(Math.abs(x)) + wave(x, y, 160.0, 320.0);
    double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
        + 0.1 * Math.sqrt(Math.abs(x)) + wave(x, x, 150.0, 300.0);
    double radLat = Math.toRadians(lat);
    double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
    double sqrtMagic = Math.sqrt(magic);
    dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
    dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
    return new LatLng(lat + dLat, lon + dLon);
  }

  /** The formula's sine terms, along the axis (y for latitude, x for longitude). */
  private static double wave(double x, double axis, double third, double fourth) {
    double a = axis * Math.PI;
    return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
        + (20.0 * Math.sin(a) + 40.0 * Math.sin(a / 3.0)) * 2.0 / 3.0
        + (third * Math.sin(a / 12.0) + fourth * Math.sin(a / 30.0)) * 2.0 / 3.0;
  }
}
