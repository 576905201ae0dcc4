/*
 * Stand-in for the AMap map SDK's AMap: camera, markers, listeners and a projection that maps a
 * LatLng to view pixels by Web-Mercator (256-pixel tiles, 2^zoom tiles a side) around the camera's
 * target at the view's centre.
 */
package com.amap.api.maps;

import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
  public interface OnCameraChangeListener {
    void onCameraChange(CameraPosition position);

    void onCameraChangeFinish(CameraPosition position);
  }

  public interface OnMapLoadedListener {
    void onMapLoaded();
  }

  private final View view;
  private final UiSettings settings = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private CameraPosition camera;
  private OnCameraChangeListener cameraListener;
  private OnMapLoadedListener loadedListener;
  private boolean loaded;

  AMap(View view, CameraPosition camera) {
    this.view = view;
    this.camera = camera;
  }

  /**
   * Ignores the flag in this stub; the library's AMap shows or hides the my-location layer.
   */
  public void setMyLocationEnabled(boolean enabled) {}

  public UiSettings getUiSettings() { return settings; }

  public void setOnCameraChangeListener(OnCameraChangeListener listener) {
    cameraListener = listener;
  }

  public void setOnMapLoadedListener(OnMapLoadedListener listener) { loadedListener = listener; }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(this, options.getPosition());
    markers.add(marker);
    return marker;
  }

  public CameraPosition getCameraPosition() { return camera; }

  public List<Marker> getMapScreenMarkers() { return markers; }

  public void moveCamera(CameraUpdateFactory.CameraUpdate update) {
    camera = update.position;
    if (cameraListener == null) return;
    cameraListener.onCameraChange(camera);
    cameraListener.onCameraChangeFinish(camera);
  }

  public Projection getProjection() { return new Projection(); }

  void loaded() {
    if (loaded) return;
    loaded = true;
    if (loadedListener != null) loadedListener.onMapLoaded();
  }

  public static final class UiSettings {
    /**
     * These setters do nothing here, unlike the library, where they show or hide the map's
     * controls and turn its gestures on or off.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setTiltGesturesEnabled(boolean enabled) {}
  }

  public final class Projection {
    public Point toScreenLocation(LatLng point) {
      double world = 256 * Math.pow(2, camera.zoom);
      double x = (x(point) - x(camera.target)) * world + view.getWidth() / 2.0;
      double y = (y(point) - y(camera.target)) * world + view.getHeight() / 2.0;
      return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private double x(LatLng point) { return (point.longitude + 180) / 360; }

    private double y(LatLng point) {
      double sin = Math.sin(Math.toRadians(point.latitude));
      return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
  }
}
