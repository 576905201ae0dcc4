/* Stand-in for the Tencent IM SDK's configuration; the stand-in writes no log. */
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
  public static final int V2TIM_LOG_NONE = 0;

  public void setLogLevel(int level) {}
}
