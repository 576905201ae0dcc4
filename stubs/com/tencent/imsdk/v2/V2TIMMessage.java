/* Stand-in for the Tencent IM SDK's message, here always carrying one custom element. */
package com.tencent.imsdk.v2;

public class V2TIMMessage {
  public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;

  private final String sender;
  private final String groupID;
  private final boolean self;
  private final V2TIMCustomElem custom;

  V2TIMMessage(String sender, String groupID, boolean self, byte[] data) {
    this.sender = sender;
    this.groupID = groupID;
    this.self = self;
    custom = new V2TIMCustomElem(data);
  }

  public int getElemType() { return V2TIM_ELEM_TYPE_CUSTOM; }

  public V2TIMCustomElem getCustomElem() { return custom; }

  public String getSender() { return sender; }

  public String getGroupID() { return groupID; }

  public boolean isSelf() { return self; }
}
