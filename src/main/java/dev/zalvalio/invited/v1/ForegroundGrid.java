/*
 * Runs two Flutter method calls for the activity, one at a time: a coarse location permission
 * request and a single coarse fix that MapContract.grid turns into a grid cell. Each call's Result
 * is held in a field until it is answered, and a new call made while either is open is turned
 * away. The fix path arms a 12 second timeout and one platform request, choosing the API by SDK
 * level. finish ends the fix on every outcome and bumps epoch so late callbacks are dropped.
 */
package dev.zalvalio.invited.v1;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/** Coarse current-location fix for the foreground grid request. */
final class ForegroundGrid {
  private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
  private static final int REQUEST = 9416;

  private final Activity activity;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Runnable timeout = () -> finish(null, "GRID_TIMEOUT");
  /**
   * After 60 seconds without an answer the permission call fails with a timeout error, and a later
   * platform result finds nothing left to answer.
   */
  private final Runnable expire = () -> {
    final MethodChannel.Result request = this.permission;
    this.permission = null;
    if (request != null) request.error("GRID_PERMISSION_TIMEOUT", null, null);
  };
  private LocationManager manager;
  private CancellationSignal cancel;
  private LocationListener listener;
  private MethodChannel.Result pending;
  private MethodChannel.Result permission;
  private int epoch;
  private boolean foreground;

  ForegroundGrid(Activity activity) {
    this.activity = activity;
  }

  private boolean granted() {
    return activity.checkSelfPermission(COARSE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The activity must be marked foreground by its caller, be neither finishing nor destroyed, and
   * hold window focus.
   */
  private boolean visible() {
    return foreground
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && activity.hasWindowFocus();
  }

  boolean available() {
    try {
      return granted() && visible();
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  void setForeground(boolean visibleToUser) {
    foreground = visibleToUser;
    if (!visibleToUser) finish(null);
  }

  void permission(MethodChannel.Result result) {
    // Answers false while hidden or while another call is open, and true at once when the
    // permission is already granted.
    if (!visible() || permission != null || pending != null) {
      result.success(false);
      return;
    }
    if (granted()) {
      result.success(true);
      return;
    }
    permission = result;
    ui.postDelayed(expire, 60_000);
    try {
      activity.requestPermissions(new String[] {COARSE}, REQUEST);
    } catch (RuntimeException ignored) {
      answered(false);
    }
  }

  boolean result(
      int request, String[] granted, int[] results) {
    if (request != REQUEST) return false;
    // Counts as granted only for exactly one result that names the coarse permission and grants
    // it, and only if the live permission check agrees.
    answered(
        granted != null
            && results != null
            && granted.length == 1
            && results.length == 1
            && COARSE.equals(granted[0])
            && results[0] == PackageManager.PERMISSION_GRANTED
            && granted());
    return true;
  }

  private void answered(boolean value) {
    ui.removeCallbacks(expire);
    final MethodChannel.Result request = permission;
    permission = null;
    if (request != null) request.success(value);
  }

  void one(MethodChannel.Result result) {
    if (!available()) {
      result.error("GRID_DENIED", null, null);
      return;
    }
    // A second fix request, or one made during a permission prompt, completes with null rather
    // than an error.
    if (pending != null || permission != null) {
      result.success(null);
      return;
    }
    pending = result;
    // attempt records this fix's epoch; finish increments epoch, so callbacks from an earlier or
    // finished attempt fail the check in accept.
    final int attempt = ++epoch;
    ui.postDelayed(timeout, 12_000);
    try {
      manager = activity.getSystemService(LocationManager.class);
      if (manager == null) {
        finish(null, "GRID_UNAVAILABLE");
        return;
      }
      if (Build.VERSION.SDK_INT >= 28 && !manager.isLocationEnabled()) {
        finish(null, "GRID_DISABLED");
        return;
      }
      // From SDK 31 the fused provider is used when present and enabled; otherwise the network
      // provider is used, and it must be enabled itself.
      final boolean fused =
          Build.VERSION.SDK_INT >= 31
              && manager.hasProvider(LocationManager.FUSED_PROVIDER)
              && manager.isProviderEnabled(LocationManager.FUSED_PROVIDER);
      final String provider =
          fused
              ? LocationManager.FUSED_PROVIDER
              : LocationManager.NETWORK_PROVIDER;
      if (!fused && !manager.isProviderEnabled(provider)) {
        finish(null, "GRID_UNAVAILABLE");
        return;
      }
      // Checked again after the setup calls, just before the platform request starts.
      if (!available()) {
        finish(null, "GRID_DENIED");
        return;
      }
      if (Build.VERSION.SDK_INT >= 31) {
        cancel = new CancellationSignal();
        final LocationRequest request =
            new LocationRequest.Builder(0)
                .setQuality(LocationRequest.QUALITY_LOW_POWER)
                .setDurationMillis(12_000)
                .setMaxUpdates(1)
                .build();
        manager.getCurrentLocation(
            provider,
            request,
            cancel,
            activity.getMainExecutor(),
            location -> accept(attempt, location));
      } else if (Build.VERSION.SDK_INT >= 30) {
        cancel = new CancellationSignal();
        manager.getCurrentLocation(
            provider,
            cancel,
            activity.getMainExecutor(),
            location -> accept(attempt, location));
      } else {
        // Before SDK 30 a one-shot listener is used, and a disabled provider ends the attempt as
        // having no fix.
        listener = new LocationListener() {
          public void onLocationChanged(Location location) {
            accept(attempt, location);
          }

          public void onProviderDisabled(String value) {
            accept(attempt, null);
          }

          public void onProviderEnabled(String value) {}

          public void onStatusChanged(String value, int state, Bundle details) {}
        };
        manager.requestSingleUpdate(
            provider, listener, Looper.getMainLooper());
      }
    } catch (SecurityException ignored) {
      finish(null, "GRID_DENIED");
    } catch (RuntimeException ignored) {
      finish(null, "GRID_UNAVAILABLE");
    }
  }

  private void accept(
      int attempt, Location location) {
    if (pending == null || epoch != attempt) return;
    if (!available()) {
      finish(null, "GRID_DENIED");
      return;
    }
    if (location == null) {
      finish(null, "GRID_NO_FIX");
      return;
    }
    // A fix without an accuracy value is refused; grid receives the fix age in nanoseconds and
    // returns null when it rejects the fix.
    if (!location.hasAccuracy()) {
      finish(null, "GRID_QUALITY");
      return;
    }
    final List<Integer> cell = MapContract.grid(
        location.getLatitude(),
        location.getLongitude(),
        SystemClock.elapsedRealtimeNanos()
            - location.getElapsedRealtimeNanos(),
        location.getAccuracy(),
        location.isFromMockProvider(),
        visible(),
        granted());
    finish(cell, cell == null ? "GRID_QUALITY" : null);
  }

  private void finish(List<Integer> cell) {
    finish(cell, null);
  }

  private void finish(List<Integer> cell, String error) {
    // Clears the request, cancellation and listener before answering, so the Result is used once
    // and late callbacks meet a new epoch.
    epoch++;
    ui.removeCallbacks(timeout);
    final MethodChannel.Result request = pending;
    pending = null;
    if (cancel != null) cancel.cancel();
    cancel = null;
    if (manager != null && listener != null) {
      try {
        manager.removeUpdates(listener);
      } catch (RuntimeException ignored) {}
    }
    manager = null;
    listener = null;
    if (request != null) {
      if (error != null) request.error(error, null, null);
      else request.success(cell);
    }
  }

  /** Cancels only the exact foreground platform call accepted by Dart. */
  void cancelFix(MethodChannel.Result result) {
    // Only the same Result object that opened the fix can cancel it, and it then completes with a
    // null cell.
    if (result == null || pending != result) return;
    finish(null);
  }

  void close() {
    // Ends any open fix with a null cell and answers any open permission call with false.
    setForeground(false);
    answered(false);
  }
}
