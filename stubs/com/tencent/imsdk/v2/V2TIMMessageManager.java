/* Stand-in for the Tencent IM SDK's message manager: hands received messages to its listeners. */
package com.tencent.imsdk.v2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMMessageManager {
  private final List<V2TIMAdvancedMsgListener> listeners = new CopyOnWriteArrayList<>();

  public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) { listeners.add(listener); }

  public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
    listeners.remove(listener);
  }

  void receive(V2TIMMessage message) {
    for (V2TIMAdvancedMsgListener listener : listeners) listener.onRecvNewMessage(message);
  }
}
