/*
 * Stand-in for Flutter's StandardMessageCodec; the stand-in messenger passes decoded values, so it
 * only names the codec of a platform view's creation arguments.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
