// Stand-in for Mirth Connect, the host.
package com.mirth.connect.server.controllers;

import com.mirth.connect.model.ServerEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventController {
  private static final EventController INSTANCE = new EventController();
  private final List<ServerEvent> events = new CopyOnWriteArrayList<>();

  public static EventController getInstance() { return INSTANCE; }

  /**
   * Events are only printed and kept in memory here; the real controller stores them.
   */
  public void dispatchEvent(ServerEvent event) {
    System.out.println("event: " + event);
    events.add(event);
  }

  public List<ServerEvent> getEvents() { return events; }
}
