// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

/**
 * Unlike Mirth Connect's class, which also has setters for these fields, this stub has only
 * getters.
 */
public class ChannelProperties {
  private MessageStorageMode messageStorageMode;
  private boolean removeContentOnCompletion, removeOnlyFilteredOnCompletion;

  public MessageStorageMode getMessageStorageMode() { return messageStorageMode; }
  public boolean isRemoveContentOnCompletion() { return removeContentOnCompletion; }
  public boolean isRemoveOnlyFilteredOnCompletion() { return removeOnlyFilteredOnCompletion; }
}
