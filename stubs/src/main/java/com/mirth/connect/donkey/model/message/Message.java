// Stand-in for Mirth Connect, the host.
package com.mirth.connect.donkey.model.message;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class Message {
  private final long messageId;
  private final Calendar receivedDate;
  private final boolean processed;
  private final Map<Integer, ConnectorMessage> connectorMessages = new TreeMap<>();

  /**
   * The real class is built empty and filled through setters; this constructor exists only here.
   */
  public Message(long messageId, Calendar receivedDate, boolean processed, ConnectorMessage... connectors) {
    this.messageId = messageId;
    this.receivedDate = receivedDate;
    this.processed = processed;
    for (ConnectorMessage connector : connectors) connectorMessages.put(connector.getMetaDataId(), connector);
  }

  public long getMessageId() { return messageId; }
  public Calendar getReceivedDate() { return receivedDate; }
  public boolean isProcessed() { return processed; }
  public Map<Integer, ConnectorMessage> getConnectorMessages() { return connectorMessages; }
}
