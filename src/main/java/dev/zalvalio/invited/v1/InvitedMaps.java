/*
 * Backs a Flutter map feature from Android, using one name for both a method channel and a
 * platform-view factory. Dart opens either a map lease (provider, with a random lease id and a
 * city) or a single-query place picker (with a random pickerId), and later calls must echo the
 * matching id. Each lease wraps a MapLease, and location fixes and permission prompts go through a
 * shared ForegroundGrid whose foreground flag mirrors this class. The host activity must forward
 * foreground changes and permission results here, and call close() when done.
 */
package dev.zalvalio.invited.v1;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;
import java.util.UUID;

/**
 * Construction fails with IllegalStateException when the engine's registry rejects this factory
 * for the channel name.
 */
final class InvitedMaps extends PlatformViewFactory {

    private final Activity activity;
    private final MethodChannel channel;
    private final BinaryMessenger messenger;
    private final ForegroundGrid grid;
    /**
     * Last value given to setForeground; the handler reads it on each call, so backgrounded calls
     * other than the two close methods get null.
     */
    private boolean foreground;
    private boolean disposed;
    /**
     * Map lease created by "open"; lease and city are set alongside it and cleared together by
     * release().
     */
    private MapLease provider;
    /**
     * Picker lease; openPicker is refused while this is non-null, so at most one picker exists.
     */
    private MapLease picker;
    /**
     * Pending location callback for a nearby picker query, kept so closePicker can cancel it with
     * the grid.
     */
    private MethodChannel.Result pickerFix;
    private String lease;
    private String city;
    private String pickerId;
    private boolean pickerNearby;
    /**
     * Set once the picker has started a region or places query; every later picker call then gets
     * null.
     */
    private boolean pickerUsed;

    InvitedMaps(Activity activity, FlutterEngine engine) {
        super(StandardMessageCodec.INSTANCE);
        this.activity = activity;
        this.messenger = engine.getDartExecutor().getBinaryMessenger();
        grid = new ForegroundGrid(activity);
        channel = new MethodChannel(messenger, MapContract.CHANNEL);
        if (!engine.getPlatformViewsController().getRegistry()
                .registerViewFactory(MapContract.CHANNEL, this)) {
            throw new IllegalStateException("map registration");
        }
        // Refusals answer success(null) rather than an error, so Dart has to treat null as "not
        // done".
        channel.setMethodCallHandler((call, reply) -> {
            if (disposed
                    || !MapContract.APP.equals(activity.getPackageName())
                    || !(call.arguments instanceof Map)) {
                reply.success(null);
                return;
            }
            Map<?, ?> value = (Map<?, ?>) call.arguments;
            // Both close methods run before the foreground check, so a backgrounded app can still
            // drop its leases; each needs a map holding only the matching id.
            if ("close".equals(call.method)) {
                if (value.size() == 1 && held(value)) release();
                reply.success(null);
                return;
            }
            if ("closePicker".equals(call.method)) {
                if (value.size() == 1 && pickerId != null
                        && pickerId.equals(value.get("lease"))) {
                    closePicker();
                }
                reply.success(null);
                return;
            }
            if (!foreground || activity.isFinishing() || activity.isDestroyed()) {
                reply.success(null);
                return;
            }
            // Takes an empty map and reports whether the viewer activity could be started; a
            // RuntimeException from startActivity, such as no handler, gives false.
            if ("policy".equals(call.method) && value.isEmpty()) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://lbs.amap.com/pages/privacy/")));
                    reply.success(true);
                } catch (RuntimeException error) {
                    reply.success(false);
                }
                return;
            }
            boolean open = "openPicker".equals(call.method);
            MapLease owner = picker;
            // Needs exactly nearby (a Boolean), agreed true and a notice equal to the bundled hash
            // resource, which itself must be 64 lowercase hex characters.
            if (open) {
                if (owner != null || value.size() != 3
                        || !(value.get("nearby") instanceof Boolean)
                        || !Boolean.TRUE.equals(value.get("agreed"))
                        || !activity.getString(R.string.ncs_amap_notice_sha256).equals(value.get("notice"))
                        || !activity.getString(R.string.ncs_amap_notice_sha256).matches("[a-f0-9]{64}")) {
                    reply.success(null);
                    return;
                }
                try {
                    // The picker lease gets an empty city; the grid is re-synced with the current
                    // foreground flag once the lease exists.
                    picker = new MapLease(activity, messenger, "");
                    pickerNearby = Boolean.TRUE.equals(value.get("nearby"));
                    pickerId = UUID.randomUUID().toString();
                    pickerUsed = false;
                    grid.setForeground(foreground);
                    reply.success(pickerId);
                } catch (Exception | LinkageError error) {
                    closePicker();
                    reply.success(null);
                }
                return;
            }
            // owner was captured above, so the location callback can later tell whether this
            // picker was replaced or closed meanwhile.
            if (owner != null && pickerId != null
                    && pickerId.equals(value.get("lease"))) {
                if (pickerUsed) {
                    reply.success(null);
                    return;
                }
                // permission and gridGranted are only for nearby pickers and do not use up the
                // picker.
                if (pickerNearby && value.size() == 1
                        && "permission".equals(call.method)) {
                    grid.permission(reply);
                    return;
                }
                if (pickerNearby && value.size() == 1
                        && "gridGranted".equals(call.method)) {
                    reply.success(grid.available());
                    return;
                }
                // region needs the id alone and a nearby picker; places needs the id plus text. A
                // nearby picker sent places with text "" gets the fallback keyword, while a
                // non-nearby one gets null because keyword() rejects empty text.
                boolean region = "region".equals(call.method) && value.size() == 1
                        && pickerNearby;
                boolean places = "places".equals(call.method) && value.size() == 2;
                String keyword = MapContract.keyword(value.get("text"));
                // A nearby search with empty text falls back to sports venues.
                if (places && pickerNearby
                        && "".equals(value.get("text"))) {
                    keyword = "运动场馆";
                }
                if (!region && (!places || keyword == null)) {
                    reply.success(null);
                    return;
                }
                // Marked before any reply, so a second query sent while this one is still running
                // is refused.
                pickerUsed = true;
                if (region) keyword = null;
                String text = keyword;
                // Non-nearby queries skip location and pass a null grid cell.
                if (!pickerNearby) {
                    owner.places(text, null, reply);
                    return;
                }
                if (!grid.available()) {
                    reply.success(null);
                    return;
                }
                // Each path of this callback ends in one reply to Dart; a missing fix, an error or
                // a missing handler all become null.
                pickerFix = new MethodChannel.Result() {
                    @Override
                    public void success(Object cell) {
                        // The owner check drops the fix if closePicker or a new picker came first.
                        if (owner != picker || cell == null || !grid.available()) {
                            reply.success(null);
                            return;
                        }
                        owner.places(text, cell, reply);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply.success(null);
                    }

                    @Override
                    public void notImplemented() {
                        reply.success(null);
                    }
                };
                grid.one(pickerFix);
                return;
            }
            // Takes city, agreed and notice; any existing lease is released before the new one is
            // made, so at most one provider exists.
            if ("open".equals(call.method)) {
                String place = MapContract.city(value.get("city"));
                if (place == null
                        || value.size() != 3
                        || !Boolean.TRUE.equals(value.get("agreed"))
                        || !activity.getString(R.string.ncs_amap_notice_sha256).equals(value.get("notice"))
                        || !activity.getString(R.string.ncs_amap_notice_sha256).matches("[a-f0-9]{64}")) {
                    reply.success(null);
                    return;
                }
                release();
                try {
                    // city is kept so create() can require a view request to name the same city.
                    provider = new MapLease(activity, messenger, place);
                    city = place;
                    lease = UUID.randomUUID().toString();
                    grid.setForeground(foreground);
                    reply.success(lease);
                } catch (Exception | LinkageError error) {
                    release();
                    reply.success(null);
                }
                return;
            }
            // Every remaining method acts on the open provider and needs its lease id.
            if (!held(value) || provider == null) {
                reply.success(null);
                return;
            }
            if ("search".equals(call.method) && value.size() == 2) {
                provider.search(MapContract.keyword(value.get("text")), reply);
                return;
            }
            if ("select".equals(call.method) && value.size() == 2) {
                reply.success(provider.select(value.get("hit")));
                return;
            }
            // Unlike the picker path, this reports window focus plus the coarse-location grant,
            // without asking ForegroundGrid.
            if ("gridGranted".equals(call.method) && value.size() == 1) {
                boolean granted;
                try {
                    granted = activity.hasWindowFocus()
                            && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
                } catch (RuntimeException error) {
                    granted = false;
                }
                reply.success(granted);
                return;
            }
            if ("permission".equals(call.method) && value.size() == 1) {
                grid.permission(reply);
                return;
            }
            if ("grid".equals(call.method) && value.size() == 1) {
                grid.one(reply);
                return;
            }
            reply.success(null);
        });
    }

    /**
     * A null lease never matches, so a missing or stale id is always refused.
     */
    private boolean held(Map<?, ?> value) {
        return lease != null && lease.equals(value.get("lease"));
    }

    /**
     * Gives the provider's map pane only in the foreground, for a three-entry request whose lease
     * and city match the open lease. Otherwise, or when the pane throws, which also releases the
     * lease, Flutter gets an empty FrameLayout so it still has a view.
     */
    @Override
    public PlatformView create(Context context, int viewId, Object value) {
        if (value instanceof Map && foreground && provider != null) {
            Map<?, ?> request = (Map<?, ?>) value;
            if (held(request) && request.size() == 3 && city.equals(request.get("city"))) {
                try {
                    return provider.pane(context, viewId, request.get("center"));
                } catch (Exception | LinkageError error) {
                    release();
                }
            }
        }
        return new PlatformView() {
            final View view = new FrameLayout(context);

            @Override
            public View getView() {
                return view;
            }

            @Override
            public void dispose() {
            }
        };
    }

    /**
     * Passes the flag on to the grid and to whichever leases are open.
     */
    void setForeground(boolean value) {
        foreground = value;
        grid.setForeground(value);
        MapLease owner = provider;
        if (owner != null) owner.setForeground(foreground);
        owner = picker;
        if (owner != null) owner.setForeground(foreground);
    }

    /**
     * Passes the activity's permission callback to the grid and returns the grid's answer.
     */
    boolean permissionResult(int request, String[] permissions, int[] results) {
        return grid.result(request, permissions, results);
    }

    /**
     * Works with no picker open; the pending fix is cancelled before the lease closes, so a late
     * fix cannot reach a closed lease.
     */
    private void closePicker() {
        pickerId = null;
        pickerNearby = false;
        pickerUsed = false;
        grid.cancelFix(pickerFix);
        pickerFix = null;
        MapLease owner = picker;
        if (owner != null) owner.close();
        picker = null;
    }

    /**
     * lease and city are cleared first so held() fails at once, then the grid and the provider are
     * closed.
     */
    private void release() {
        lease = null;
        city = null;
        grid.close();
        MapLease owner = provider;
        if (owner != null) owner.close();
        provider = null;
    }

    /**
     * disposed and the removed handler stop further calls before both leases are torn down.
     */
    void close() {
        disposed = true;
        foreground = false;
        channel.setMethodCallHandler(null);
        closePicker();
        release();
    }
}
