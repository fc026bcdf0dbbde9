// Stand-in for Mirth Connect, the host.
package com.mirth.connect.donkey.model.message;

import java.util.HashMap;
import java.util.Map;

public class ConnectorMessage {
  private final int metaDataId;
  private final Status status;
  private final MessageContent raw, encoded;
  private final Map<String, Object> sourceMap = new HashMap<>();

  /**
   * Raw and encoded content are never null here, unlike the real class, where content that was not
   * stored or loaded is null.
   */
  public ConnectorMessage(int metaDataId, Status status, String raw, String encoded) {
    this.metaDataId = metaDataId;
    this.status = status;
    this.raw = new MessageContent(raw);
    this.encoded = new MessageContent(encoded);
  }

  public int getMetaDataId() { return metaDataId; }
  public Status getStatus() { return status; }
  public MessageContent getRaw() { return raw; }
  public MessageContent getEncoded() { return encoded; }
  public Map<String, Object> getSourceMap() { return sourceMap; }
}
