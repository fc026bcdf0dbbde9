// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

import java.util.List;

public class Channel {
  private String id, name;
  private ChannelProperties properties;
  private Connector sourceConnector;
  private List<Connector> destinationConnectors;

  public String getId() { return id; }
  public String getName() { return name; }
  public ChannelProperties getProperties() { return properties; }
  public Connector getSourceConnector() { return sourceConnector; }
  /**
   * A channel without destinations gives an unmodifiable empty list here, while the real class
   * starts with a modifiable one.
   */
  public List<Connector> getDestinationConnectors() {
    return destinationConnectors == null ? List.of() : destinationConnectors;
  }
}
