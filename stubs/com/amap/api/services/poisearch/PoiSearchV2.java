/*
 * Stand-in for the AMap search SDK's PoiSearchV2: searches the bundled place list on its own
 * thread by keyword (in the name or the type), city (with the city limit), bound (radius, nearest
 * first when asked) and page, and answers the listener with the SDK's result code.
 */
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.core.ServiceSettings;

import java.util.ArrayList;
import java.util.Comparator;

public class PoiSearchV2 {
  public interface OnPoiSearchListener {
    void onPoiSearched(PoiResultV2 result, int rCode);

    void onPoiItemSearched(PoiItemV2 item, int rCode);

    void onVisualSearched(VisualSearchResult result, int rCode);
  }

  public static class Query {
    private final String query;
    private final String city;
    private boolean cityLimit;
    private int pageNum = 1;
    private int pageSize = 10;
    private boolean distanceSort = true;

    /**
     * The ctgr argument is ignored in this stub, whereas the SDK's query uses it to narrow results
     * to those POI types.
     */
    public Query(String query, String ctgr, String city) {
      this.query = query;
      this.city = city;
    }

    public void setCityLimit(boolean limit) { cityLimit = limit; }

    public void setPageNum(int num) { pageNum = num; }

    public void setPageSize(int size) { pageSize = size; }

    public void setDistanceSort(boolean sort) { distanceSort = sort; }
  }

  public static class SearchBound {
    final LatLonPoint center;
    final int radius;
    final boolean distanceSort;

    public SearchBound(LatLonPoint center, int radius, boolean isDistanceSort) {
      this.center = center;
      this.radius = radius;
      distanceSort = isDistanceSort;
    }
  }

  private final Query query;
  private SearchBound bound;
  private OnPoiSearchListener listener;

  public PoiSearchV2(Context context, Query query) {
    ServiceSettings.requireConsent();
    this.query = query;
  }

  public void setBound(SearchBound value) { bound = value; }

  public void setOnPoiSearchListener(OnPoiSearchListener value) { listener = value; }

  public void searchPOIAsyn() {
    new Thread(() -> {
      int code = ServiceSettings.status();
      if (code != 1000 || query.query == null || query.query.isEmpty()) {
        listener.onPoiSearched(null, code == 1000 ? 1200 : code);
        return;
      }
      ArrayList<PoiItemV2> hits = new ArrayList<>();
      for (PoiItemV2 place : PoiItemV2.PLACES) {
        if (!place.getTitle().contains(query.query) && !place.getTypeDes().contains(query.query)) {
          continue;
        }
        if (query.cityLimit && !query.city.isEmpty()
            && !place.getCityName().startsWith(query.city)) continue;
        if (bound != null && bound.center.distance(place.getLatLonPoint()) > bound.radius) continue;
        hits.add(place);
      }
      if (bound != null && (query.distanceSort || bound.distanceSort)) {
        hits.sort(Comparator.comparingDouble(place -> bound.center.distance(place.getLatLonPoint())));
      }
      int from = Math.min(hits.size(), (query.pageNum - 1) * query.pageSize);
      int to = Math.min(hits.size(), from + query.pageSize);
      listener.onPoiSearched(new PoiResultV2(new ArrayList<>(hits.subList(from, to))), 1000);
    }, "poi-search").start();
  }
}
