/* Stand-in for Flutter's PlatformViewFactory. */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
  /**
   * Drops the codec, unlike Flutter, which keeps it for getCreateArgsCodec.
   */
  protected PlatformViewFactory(StandardMessageCodec createArgsCodec) {}

  public abstract PlatformView create(Context context, int viewId, Object args);
}
