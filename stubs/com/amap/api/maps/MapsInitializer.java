/*
 * Stand-in for the AMap map SDK's MapsInitializer (the served SDK needs the device's native code and
 * the vendor's web service): it keeps the privacy consent and the key that the map checks.
 */
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
  static boolean shown;
  static boolean agreed;
  static String key;

  private MapsInitializer() {}

  public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    shown = isContains && isShow;
  }

  public static void updatePrivacyAgree(Context context, boolean isAgree) { agreed = isAgree; }

  public static void setApiKey(String apiKey) { key = apiKey; }

  public static void setProtocol(int protocol) {}

  public static void setDownloadCoordinateConvertLibrary(boolean download) {}
}
