/*
 * Bridges a Flutter method channel to the AMap Android SDK for place search, reverse geocoding and
 * one embedded map pane. Each request method keeps one pending Flutter result in waiting and
 * resolves it through answer, either from a listener callback posted to the main thread or from a
 * 10-second timeout. A generation counter, bumped at request start and again in answer, lets late
 * callbacks see they are stale and do nothing. Search hits are handed to Dart as random UUID
 * strings; select turns one back into a point that is shown as a marker in the current MapPanel,
 * or used as the start point when pane later creates one. setForeground and close gate every path
 * through the active and closed flags.
 */
package dev.zalvalio.invited.v1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResultV2;
import com.amap.api.services.poisearch.PoiSearchV2;
import com.amap.api.services.poisearch.VisualSearchResult;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class MapLease {
    private final Context context;
    private final String city;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * UUID strings from the latest search mapped to their coordinates; cleared on each new search,
     * on a selection, on going to the background and on close, so an id from an older search is
     * rejected by select.
     */
    private final Map<String, LatLng> results = new HashMap<>();
    private boolean active = true;
    private boolean closed = false;
    /**
     * Stamp for the pending request. A listener compares its captured attempt against this, so any
     * answer or newer request makes older callbacks return without touching waiting.
     */
    private int generation;
    /**
     * Result of the single request in flight; non-null blocks search and places, which answer null
     * straight away instead of queuing.
     */
    private MethodChannel.Result waiting;
    private MapPanel current;
    private LatLng selected;
    private final BinaryMessenger messenger;
    /**
     * Fires 10 seconds after a request starts and resolves it with null; answer removes it, so it
     * never fires after a normal reply.
     */
    private final Runnable timeout = () -> answer(null);

    MapLease(Activity activity, BinaryMessenger messenger, String city)
            throws Exception {
        this.context = activity.getApplicationContext();
        this.messenger = messenger;
        this.city = city;
        String key = activity.getString(R.string.ncs_amap_android_key);
        // Only a key of exactly 32 hex characters is accepted; anything else fails construction
        // with MAP_CONFIG before any SDK setting is changed.
        if (!key.matches("[a-fA-F0-9]{32}")) {
            throw new IllegalStateException("MAP_CONFIG");
        }
        // Privacy display and consent flags are set for both the map SDK and the search services
        // SDK ahead of their keys, and each SDK gets its own key and protocol setting.
        MapsInitializer.updatePrivacyShow(context, true, true);
        MapsInitializer.updatePrivacyAgree(context, true);
        ServiceSettings.updatePrivacyShow(context, true, true);
        ServiceSettings.updatePrivacyAgree(context, true);
        MapsInitializer.setApiKey(key);
        MapsInitializer.setProtocol(2);
        MapsInitializer.setDownloadCoordinateConvertLibrary(false);
        ServiceSettings.getInstance().setApiKey(key);
        ServiceSettings.getInstance().setProtocol(2);
    }

    /**
     * Single exit for every request: clears the timeout, takes and nulls waiting before replying
     * so a second call is a no-op, and bumps generation so callbacks of the answered request are
     * ignored. Calling it with nothing pending only bumps generation.
     */
    private void answer(Object value) {
        main.removeCallbacks(timeout);
        MethodChannel.Result result = waiting;
        waiting = null;
        generation++;
        if (result != null) {
            result.success(value);
        }
    }

    /**
     * POI text search limited to the lease's city, at most 8 results on page 1. Rejects with an
     * immediate null when closed, in the background, given null text, or busy with another
     * request.
     */
    void search(String text, MethodChannel.Result result) {
        if (closed || !active || text == null || waiting != null) {
            result.success(null);
            return;
        }
        waiting = result;
        int attempt = ++generation;
        // Old UUIDs are dropped before the new search starts, so only hits of this attempt can be
        // selected.
        results.clear();
        main.postDelayed(timeout, 10000L);
        try {
            PoiSearchV2.Query query = new PoiSearchV2.Query(text, "", city);
            query.setCityLimit(true);
            query.setPageNum(1);
            query.setPageSize(8);
            query.setDistanceSort(false);
            PoiSearchV2 search = new PoiSearchV2(context, query);
            search.setOnPoiSearchListener(
                    new PoiSearchV2.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(
                                PoiResultV2 found, int reply) {
                            // The SDK callback is moved onto the main thread, where all of this
                            // class's state is read and written.
                            main.post(
                                    () -> finishSearch(attempt, found, reply));
                        }

                        @Override
                        public void onPoiItemSearched(
                                PoiItemV2 item, int reply) {
                        }

                        @Override
                        public void onVisualSearched(
                                VisualSearchResult found, int reply) {
                        }
                    });
            search.searchPOIAsyn();
        } catch (Exception error) {
            answer(null);
        } catch (LinkageError error) {
            answer(null);
        }
    }

    /**
     * City-free lookup, allowed only when the lease was built with an empty city. With only a
     * point it reverse geocodes to province, city and district; with text and a point it searches
     * within 5000 m of the point, nearest first; with text alone it searches with no area limit.
     * Up to 18 results.
     */
    void places(String text, Object pointValue, MethodChannel.Result result) {
        if (closed || !active || !city.isEmpty() || waiting != null
                || text == null && pointValue == null) {
            result.success(null);
            return;
        }
        waiting = result;
        int attempt = ++generation;
        main.postDelayed(timeout, 10000L);
        try {
            LatLonPoint center = null;
            if (pointValue != null) {
                // Coarse point in units of 1/50 degree.
                List<?> values = (List<?>) pointValue;
                int latitude = (Integer) values.get(0);
                int longitude = (Integer) values.get(1);
                // Limits are 85 and 180 degrees in these units (85 × 50 = 4250, 180 × 50 = 9000);
                // the long casts keep Math.abs from staying negative for Integer.MIN_VALUE. A
                // point of exactly 0,0 is also refused.
                if (Math.abs((long) latitude) > 4250L
                        || Math.abs((long) longitude) > 9000L
                        || latitude == 0 && longitude == 0) {
                    // waiting is already set here, so this answer both resolves the caller and
                    // stops the timeout.
                    answer(null);
                    return;
                }
                if (text == null) {
                    GeocodeSearch codec = new GeocodeSearch(context);
                    codec.setOnGeocodeSearchListener(
                            new GeocodeSearch.OnGeocodeSearchListener() {
                                @Override
                                public void onRegeocodeSearched(
                                        RegeocodeResult found, int reply) {
                                    main.post(() -> finishRegion(
                                            attempt, found, reply));
                                }

                                @Override
                                public void onGeocodeSearched(
                                        GeocodeResult found, int reply) {
                                }
                            });
                    codec.getFromLocationAsyn(new RegeocodeQuery(
                            new LatLonPoint(
                                    latitude / 50.0,
                                    longitude / 50.0),
                            1500F, "gps"));
                    return;
                }
                // Multiplying by 20000 turns 1/50-degree units into the microdegrees convert
                // expects: 1566 × 20000 = 31320000, or 31.32°. The largest allowed value, 9000 ×
                // 20000 = 180000000, still fits in an int.
                LatLng nativePoint = convert(Arrays.<Object>asList(
                        latitude * 20000,
                        longitude * 20000));
                center = new LatLonPoint(
                        nativePoint.latitude, nativePoint.longitude);
            }
            PoiSearchV2.Query query =
                    new PoiSearchV2.Query(text, "", "");
            query.setPageNum(1);
            query.setPageSize(18);
            // Distance sorting is enabled only when a center exists, matching the bound set just
            // below.
            query.setDistanceSort(center != null);
            PoiSearchV2 search = new PoiSearchV2(context, query);
            if (center != null) {
                search.setBound(new PoiSearchV2.SearchBound(center, 5000, true));
            }
            search.setOnPoiSearchListener(
                    new PoiSearchV2.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(
                                PoiResultV2 found, int reply) {
                            main.post(() -> finishPlaces(attempt, found, reply));
                        }

                        @Override
                        public void onPoiItemSearched(
                                PoiItemV2 item, int reply) {
                        }

                        @Override
                        public void onVisualSearched(
                                VisualSearchResult found, int reply) {
                        }
                    });
            search.searchPOIAsyn();
        } catch (Exception error) {
            answer(null);
        } catch (LinkageError error) {
            answer(null);
        }
    }

    /**
     * Reverse-geocode reply: only reply code 1000 with a non-null result and address counts as
     * success. Returns [province, city, district], each run through label with a 40-character
     * limit, so any part may be an empty string.
     */
    private void finishRegion(
            int attempt, RegeocodeResult found, int reply) {
        if (generation != attempt || closed || !active || waiting == null) {
            return;
        }
        try {
            RegeocodeAddress address = reply == 1000
                    && found != null ? found.getRegeocodeAddress() : null;
            if (address == null) {
                answer(null);
                return;
            }
            answer(Arrays.<Object>asList(
                    label(address.getProvince(), 40),
                    label(address.getCity(), 40),
                    label(address.getDistrict(), 40)));
        } catch (RuntimeException error) {
            answer(null);
        } catch (LinkageError error) {
            answer(null);
        }
    }

    /**
     * Builds up to 18 maps with a name and, when non-empty, an address. Items with an empty or
     * rejected title are skipped.
     */
    private void finishPlaces(
            int attempt, PoiResultV2 found, int reply) {
        if (generation != attempt || closed || !active || waiting == null) {
            return;
        }
        try {
            if (reply != 1000 || found == null
                    || found.getPois() == null) {
                answer(null);
                return;
            }
            List<Object> values = new ArrayList<>();
            for (PoiItemV2 item : found.getPois()) {
                if (item == null) {
                    continue;
                }
                String name = label(item.getTitle(), 80);
                if (name.isEmpty()) {
                    continue;
                }
                Map<String, String> value = new HashMap<>();
                value.put("name", name);
                // The region is city name plus district name, prefixed to the snippet unless the
                // snippet already starts with it: city "A", district "B" and snippet "C Road" give
                // "ABC Road". An empty region never prefixes, since every string starts with "".
                String region = label(item.getCityName(), 40)
                        + label(item.getAdName(), 40);
                String address = label(item.getSnippet(), 100);
                if (!address.startsWith(region)) {
                    address = region + address;
                }
                if (!address.isEmpty()) {
                    value.put("address", address);
                }
                // Map equality compares both name and address, so two hits with the same name and
                // address appear once.
                if (!values.contains(value)) {
                    values.add(value);
                }
                if (values.size() == 18) {
                    break;
                }
            }
            answer(values);
        } catch (RuntimeException error) {
            answer(null);
        } catch (LinkageError error) {
            answer(null);
        }
    }

    /**
     * Returns "" for null, for text longer than limit, or for text holding any control or format
     * character; otherwise the trimmed text. The length check runs before trimming, so surrounding
     * spaces count toward the limit.
     */
    private static String label(String value, int limit) {
        if (value == null || value.length() > limit
                || value.matches("(?s).*[\\p{Cc}\\p{Cf}].*")) {
            return "";
        }
        return value.trim();
    }

    /**
     * Turns search hits into [id, title, district, snippet] lists, keeping only items whose city
     * name equals the lease's city exactly and whose coordinates are present, within ±85 latitude
     * and ±180 longitude, and not 0,0.
     */
    private void finishSearch(
            int attempt, PoiResultV2 found, int reply) {
        if (generation != attempt || closed || !active || waiting == null) {
            return;
        }
        try {
            if (reply != 1000 || found == null
                    || found.getPois() == null) {
                answer(null);
                return;
            }
            List<Object> values = new ArrayList<>();
            for (PoiItemV2 item : found.getPois()) {
                // Checked before each item, so the loop stops once 8 entries are kept, even if
                // more raw hits remain.
                if (values.size() == 8) {
                    break;
                }
                if (item == null || !city.equals(item.getCityName())
                        || item.getLatLonPoint() == null) {
                    continue;
                }
                String label = label(item.getTitle(), 80);
                double latitude = item.getLatLonPoint().getLatitude();
                double longitude = item.getLatLonPoint().getLongitude();
                if (label.isEmpty() || Math.abs(latitude) > 85
                        || Math.abs(longitude) > 180
                        || latitude == 0 && longitude == 0) {
                    continue;
                }
                String ticket = UUID.randomUUID().toString();
                // Coordinates are stored exactly as the search returned them and are not passed
                // through convert, unlike pane start points and pins.
                results.put(ticket, new LatLng(latitude, longitude));
                values.add(Arrays.asList(
                        ticket,
                        label,
                        label(item.getAdName(), 48),
                        label(item.getSnippet(), 160)));
            }
            answer(values);
        } catch (RuntimeException error) {
            // Ids stored before the failure are discarded, since Dart never receives them.
            results.clear();
            answer(null);
        }
    }

    /**
     * Trades a search id for its point. Clears all stored ids and keeps the point in selected even
     * when the current pane fails to show it, in which case false is returned.
     */
    boolean select(Object value) {
        if (!active || closed || !(value instanceof String)) {
            return false;
        }
        LatLng point = results.get(value);
        if (point == null) {
            return false;
        }
        results.clear();
        selected = point;
        MapPanel pane = current;
        if (pane != null) {
            try {
                pane.selectHit(point);
            } catch (RuntimeException error) {
                return false;
            }
        }
        return true;
    }

    // Converts a GPS point given in microdegrees to the map's coordinates.
    private LatLng convert(Object value) {
        if (!MapContract.validPoint(value)) {
            throw new IllegalArgumentException("POINT");
        }
        List<?> values = (List<?>) value;
        LatLng source = new LatLng(
                (Integer) values.get(0) / 1E06,
                (Integer) values.get(1) / 1E06);
        LatLng converted = new CoordinateConverter(context)
                .from(CoordinateConverter.CoordType.GPS)
                .coord(source)
                .convert();
        if (converted == null) {
            throw new IllegalStateException("MAP_COORDINATE");
        }
        return converted;
    }

    /**
     * Creates the only pane; fails with STALE while one exists or the lease is closed or
     * backgrounded. A selected search point takes precedence over the given start point, which is
     * converted only when no selection exists.
     */
    PlatformView pane(Context context, int id, Object value) {
        if (closed || !active || current != null) {
            throw new IllegalStateException("STALE");
        }
        LatLng point = selected;
        if (point == null) {
            point = convert(value);
        }
        current = new MapPanel(context, id, point);
        return current;
    }

    /**
     * Going to the background cancels the pending request with null and drops search ids; either
     * way the pane is paused or resumed to match.
     */
    void setForeground(boolean value) {
        active = value;
        if (!value) {
            results.clear();
            answer(null);
        }
        MapPanel pane = current;
        if (pane != null) {
            pane.foreground(value);
        }
    }

    /**
     * Terminal: after this every request answers null and pane always throws. Disposing the pane
     * also clears current.
     */
    void close() {
        closed = true;
        active = false;
        results.clear();
        selected = null;
        answer(null);
        MapPanel pane = current;
        if (pane != null) {
            pane.dispose();
        }
    }

    /**
     * Native map view for one Flutter platform view, with its own channel named after the view id.
     * Dart sends numbered pin lists through "pins"; the panel answers by invoking "projection"
     * with the same revision and each pin's position as a fraction of the view size.
     */
    private final class MapPanel implements PlatformView {
        private final TextureMapView view;
        private final MethodChannel port;
        private final AMap map;
        private final List<LatLng> points = new ArrayList<>();
        private final Runnable redraw = () -> project(false);
        /**
         * Revision of the last accepted pin list; 0 until the first one, and project sends nothing
         * while it is 0.
         */
        private int revision;
        private boolean ready;
        /**
         * True between the first camera-change event and its finish, so the empty hide list is
         * sent once per gesture rather than on every frame.
         */
        private boolean moving;
        private boolean resumed;
        private boolean ended;
        private Marker poi;

        MapPanel(Context context, int id, LatLng start) {
            view = new TextureMapView(
                    context, new AMapOptions().camera(
                            new CameraPosition(start, 12F, 0F, 0F)));
            port = new MethodChannel(
                    messenger, "dev.zalvalio.invited.v1/map/pane/" + id);
            try {
                // onCreate runs before getMap so the map object exists for the settings below.
                view.onCreate(null);
                map = view.getMap();
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
                map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition camera) {
                        // Only the first change of a move sends anything, an empty anchor list
                        // that tells Dart to hide the pins; the finish event clears the flag and
                        // queues a real projection.
                        if (moving) {
                            return;
                        }
                        moving = true;
                        project(true);
                    }

                    @Override
                    public void onCameraChangeFinish(CameraPosition camera) {
                        moving = false;
                        queue();
                    }
                });
                map.setOnMapLoadedListener(() -> {
                    ready = true;
                    queue();
                });
                view.addOnLayoutChangeListener((v, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom) -> queue());
                port.setMethodCallHandler((call, result) -> {
                    // Any call other than "pins" with a map argument, or any call after this pane
                    // ended or the lease closed, is refused with false.
                    if (ended || closed || !"pins".equals(call.method)
                            || !(call.arguments instanceof Map)) {
                        result.success(false);
                        return;
                    }
                    Map<?, ?> values = (Map<?, ?>) call.arguments;
                    Object value = values.get("revision");
                    Object pointList = values.get("points");
                    // The map must hold exactly revision and points, the revision must be higher
                    // than the current one, and at most 160 points are taken; a repeated or older
                    // revision is refused.
                    if (values.size() != 2
                            || !(value instanceof Integer)
                            || (Integer) value <= revision
                            || !(pointList instanceof List)
                            || ((List<?>) pointList).size() > 160) {
                        result.success(false);
                        return;
                    }
                    // Every point is converted before state changes, so one bad point leaves the
                    // previous pins and revision in place.
                    List<LatLng> next = new ArrayList<>();
                    try {
                        for (Object item : (List<?>) pointList) {
                            next.add(MapLease.this.convert(item));
                        }
                    } catch (RuntimeException error) {
                        result.success(false);
                        return;
                    } catch (LinkageError error) {
                        result.success(false);
                        return;
                    }
                    revision = (Integer) value;
                    points.clear();
                    points.addAll(next);
                    queue();
                    result.success(true);
                });
                // Brings the new view in line with the lease's current foreground state and shows
                // any existing selection.
                foreground(active);
                if (selected != null) {
                    selectHit(selected);
                }
            } catch (RuntimeException error) {
                dispose();
                throw error;
            } catch (LinkageError error) {
                dispose();
                throw error;
            }
        }

        /**
         * Replaces the previous marker with one at the point and moves the camera there at zoom
         * 16.
         */
        void selectHit(LatLng value) {
            if (poi != null) {
                poi.remove();
            }
            poi = map.addMarker(new MarkerOptions().position(value));
            map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(value, 16F));
        }

        /**
         * Coalesces redraws: removing any pending redraw before posting keeps at most one queued,
         * however many layout or camera events arrive.
         */
        private void queue() {
            if (ended) {
                return;
            }
            main.removeCallbacks(redraw);
            main.post(redraw);
        }

        // Sends the pins' relative screen positions; an empty list while the camera moves.
        private void project(boolean hide) {
            // Sends nothing until the map has loaded, the view is resumed, at least one pin list
            // was accepted and this is still the current pane.
            if (ended || !active || !ready || !resumed || revision == 0
                    || current != this) {
                return;
            }
            int width = view.getWidth();
            int height = view.getHeight();
            // Width and height are 0 before the first layout; the layout listener queues another
            // try once they are set.
            if (width <= 0 || height <= 0) {
                return;
            }
            List<Object> values = new ArrayList<>();
            if (!hide && !moving) {
                try {
                    for (LatLng point : points) {
                        Point screen =
                                map.getProjection().toScreenLocation(point);
                        if (screen == null || screen.x < 0
                                || screen.x > width
                                || screen.y < 0
                                || screen.y > height) {
                            // Off-screen or unprojectable pins become null rather than being
                            // dropped, so the anchor list keeps the same order and length as the
                            // pin list.
                            values.add(null);
                        } else {
                            // A pin at x 270 in a 1080-pixel-wide view gives 0.25.
                            values.add(Arrays.<Object>asList(
                                    screen.x / (double) width,
                                    screen.y / (double) height));
                        }
                    }
                } catch (RuntimeException error) {
                    // A projection failure sends an empty list, the same as the hide case.
                    values.clear();
                } catch (LinkageError error) {
                    values.clear();
                }
            }
            Map<String, Object> payload = new HashMap<>();
            payload.put("revision", revision);
            payload.put("anchors", values);
            port.invokeMethod("projection", payload);
        }

        /**
         * resumed tracks the view state so onResume and onPause are each called once per change; a
         * failure in either disposes the panel.
         */
        void foreground(boolean value) {
            if (ended || value == resumed) {
                return;
            }
            try {
                if (value) {
                    view.onResume();
                    // A projection is queued on resume because project skipped all work while
                    // paused.
                    queue();
                } else {
                    view.onPause();
                }
                resumed = value;
            } catch (RuntimeException error) {
                dispose();
            } catch (LinkageError error) {
                dispose();
            }
        }

        @Override
        public View getView() {
            return view;
        }

        /**
         * Safe to call more than once. Clears current so the lease can create a new pane, detaches
         * the pin handler, pauses the view if it was resumed, then destroys it, ignoring errors
         * from the SDK.
         */
        @Override
        public void dispose() {
            if (ended) {
                return;
            }
            ended = true;
            if (current == this) {
                current = null;
            }
            main.removeCallbacks(redraw);
            port.setMethodCallHandler(null);
            points.clear();
            poi = null;
            if (resumed) {
                try {
                    view.onPause();
                } catch (RuntimeException error) {
                } catch (LinkageError error) {
                }
            }
            try {
                view.onDestroy();
            } catch (RuntimeException error) {
            } catch (LinkageError error) {
            }
        }
    }
}
