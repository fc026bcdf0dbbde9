// Stand-in for Mirth Connect, the host.
package com.mirth.connect.server.controllers;

import com.mirth.connect.model.Channel;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelController {
  private static final ChannelController INSTANCE = new ChannelController();
  private final Map<String, Channel> deployed = new ConcurrentHashMap<>();
  private final Map<String, String> states = new ConcurrentHashMap<>();

  public static ChannelController getInstance() { return INSTANCE; }

  /**
   * Only records the channel and marks it started; no connector is compiled or run as in a real
   * deployment.
   */
  public void deployChannel(Channel channel) {
    deployed.put(channel.getId(), channel);
    states.put(channel.getId(), "STARTED");
  }

  public Channel getDeployedChannelById(String channelId) { return deployed.get(channelId); }
  public Collection<Channel> getDeployedChannels() { return deployed.values(); }
  public String getState(String channelId) { return states.get(channelId); }
  public void setState(String channelId, String state) { states.put(channelId, state); }
}
