/* Stand-in for the AMap search SDK's LatLonPoint. */
package com.amap.api.services.core;

public class LatLonPoint {
  private final double latitude;
  private final double longitude;

  public LatLonPoint(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() { return latitude; }

  public double getLongitude() { return longitude; }

  /** Great-circle distance in metres. */
  public double distance(LatLonPoint other) {
    double dLat = Math.toRadians(other.latitude - latitude);
    double dLon = Math.toRadians(other.longitude - longitude);
    double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
        * Math.cos(Math.toRadians(other.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(h));
  }
}
