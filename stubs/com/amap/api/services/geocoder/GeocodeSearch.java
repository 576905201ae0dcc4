/*
 * Stand-in for the AMap search SDK's GeocodeSearch: reverse geocodes on its own thread to the
 * region of the nearest bundled place within 30 km (a GPS point is first moved to the map's
 * datum); farther points get an address with empty parts.
 */
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.core.ServiceSettings;

public class GeocodeSearch {
  public interface OnGeocodeSearchListener {
    void onRegeocodeSearched(RegeocodeResult result, int rCode);

    void onGeocodeSearched(GeocodeResult result, int rCode);
  }

  private final Context context;
  private OnGeocodeSearchListener listener;

  public GeocodeSearch(Context context) {
    ServiceSettings.requireConsent();
    this.context = context;
  }

  public void setOnGeocodeSearchListener(OnGeocodeSearchListener value) { listener = value; }

  public void getFromLocationAsyn(RegeocodeQuery query) {
    new Thread(() -> {
      int code = ServiceSettings.status();
      if (code != 1000) {
        listener.onRegeocodeSearched(null, code);
        return;
      }
      LatLonPoint point = query.point;
      if ("gps".equals(query.latLonType)) {
        LatLng moved = new CoordinateConverter(context)
            .from(CoordinateConverter.CoordType.GPS)
            .coord(new LatLng(point.getLatitude(), point.getLongitude())).convert();
        point = new LatLonPoint(moved.latitude, moved.longitude);
      }
      PoiItemV2 nearest = null;
      double best = Math.nextUp(30000.0);
      for (PoiItemV2 place : PoiItemV2.PLACES) {
        double distance = point.distance(place.getLatLonPoint());
        if (distance < best) { nearest = place; best = distance; }
      }
      listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(nearest)), 1000);
    }, "regeocode").start();
  }
}
