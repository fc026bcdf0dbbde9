// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model.filters;

public class MessageFilter {
  private Long minMessageId, maxMessageId;

  public Long getMinMessageId() { return minMessageId; }
  public void setMinMessageId(Long minMessageId) { this.minMessageId = minMessageId; }
  public Long getMaxMessageId() { return maxMessageId; }
  public void setMaxMessageId(Long maxMessageId) { this.maxMessageId = maxMessageId; }
}
