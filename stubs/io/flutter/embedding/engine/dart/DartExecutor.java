/*
 * Stand-in for the Flutter embedding's DartExecutor and its BinaryMessenger. It keeps each
 * channel's handler; the Dart side (the console and the tests) calls a channel with call() and
 * sees every invokeMethod of the app through the dart listener.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  /** Receives each call that the app makes to Dart, with its channel name. */
  public BiConsumer<String, MethodCall> dart = (channel, call) -> {};

  public BinaryMessenger getBinaryMessenger() { return this; }

  @Override public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
  }

  @Override public void send(String channel, MethodCall call) { dart.accept(channel, call); }

  /** Dart's side of a channel: a channel without a handler answers notImplemented. */
  public void call(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
  }
}
