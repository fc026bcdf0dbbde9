// Stand-in for Mirth Connect, the host.
package com.mirth.connect.donkey.model.message;

public class MessageContent {
  private final String content;

  public MessageContent(String content) { this.content = content; }

  public String getContent() { return content; }
  /** The stand-in keeps content as it is. */
  public boolean isEncrypted() { return false; }
}
