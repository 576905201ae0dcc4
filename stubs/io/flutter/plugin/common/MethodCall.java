/* Stand-in for Flutter's MethodCall: a method name and its decoded arguments. */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** A value of a map argument; any other argument but null throws ClassCastException. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }
}
