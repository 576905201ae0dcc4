/* Stand-in for the AMap search SDK's RegeocodeAddress: the region of the nearest bundled place. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItemV2;

public class RegeocodeAddress {
  private final PoiItemV2 place;

  RegeocodeAddress(PoiItemV2 place) { this.place = place; }

  public String getProvince() { return place == null ? "" : place.getProvinceName(); }

  public String getCity() { return place == null ? "" : place.getCityName(); }

  public String getDistrict() { return place == null ? "" : place.getAdName(); }
}
