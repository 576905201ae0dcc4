/*
 * Stand-in for Flutter's BinaryMessenger: it carries method calls between the app's channels and
 * Dart as decoded values rather than bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call);
}
