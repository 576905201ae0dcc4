/*
 * Stand-in for Flutter's platform views controller and its registry. Dart's side (the console and
 * the tests) creates a view with create(), which adds it to the activity's window as Flutter
 * would, and disposes it with dispose().
 */
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
  private final Activity activity;
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private final Map<Integer, PlatformView> views = new HashMap<>();

  public PlatformViewsController(Activity activity) { this.activity = activity; }

  public PlatformViewsController getRegistry() { return this; }

  /** False when the view type already has a factory. */
  public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewType, factory) == null;
  }

  public PlatformView create(String viewType, int id, Object args, int width, int height) {
    PlatformView view = factories.get(viewType).create(activity, id, args);
    activity.addContentView(view.getView(), new ViewGroup.LayoutParams(width, height));
    views.put(id, view);
    return view;
  }

  public void dispose(int id) {
    PlatformView view = views.remove(id);
    if (view == null) return;
    ((ViewGroup) view.getView().getParent()).removeView(view.getView());
    view.dispose();
  }
}
