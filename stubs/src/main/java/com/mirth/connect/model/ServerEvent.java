// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

import java.util.Map;

public class ServerEvent {
  public enum Level { INFORMATION, WARNING, ERROR }
  public enum Outcome { SUCCESS, FAILURE }

  private final String name;
  private final Map<String, String> attributes;
  private int userId;
  private String ipAddress;

  /**
   * The server id, level and outcome are dropped here, while the real class keeps them.
   */
  public ServerEvent(String serverId, String name, Level level, Outcome outcome, Map<String, String> attributes) {
    this.name = name;
    this.attributes = attributes;
  }

  public void setUserId(int userId) { this.userId = userId; }
  public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
  public String getName() { return name; }
  public Map<String, String> getAttributes() { return attributes; }
  public int getUserId() { return userId; }
  public String getIpAddress() { return ipAddress; }

  @Override
  public String toString() { return name + " " + attributes + " user " + userId; }
}
