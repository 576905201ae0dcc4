/*
 * Stand-in for the AMap search SDK's ServiceSettings (the served SDK needs the vendor's web
 * service): it keeps the privacy consent and the key that searches check.
 */
package com.amap.api.services.core;

import android.content.Context;

public final class ServiceSettings {
  private static final ServiceSettings instance = new ServiceSettings();
  private static boolean shown;
  private static boolean agreed;
  private String key;

  public static ServiceSettings getInstance() { return instance; }

  public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    shown = isContains && isShow;
  }

  public static void updatePrivacyAgree(Context context, boolean isAgree) { agreed = isAgree; }

  public void setApiKey(String apiKey) { key = apiKey; }

  public void setProtocol(int protocol) {}

  /** The search constructors refuse to work before privacy consent, as the SDK does. */
  public static void requireConsent() {
    if (!shown || !agreed) throw new IllegalStateException("privacy not agreed");
  }

  /** 1000 when a key is set, else the SDK's invalid-key code. */
  public static int status() { return instance.key == null ? 1002 : 1000; }
}
