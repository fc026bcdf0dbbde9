// Stand-in for Mirth Connect, the host.
package com.mirth.connect.server.controllers;

import com.mirth.connect.donkey.model.message.Message;
import com.mirth.connect.model.filters.MessageFilter;
import java.util.*;
import java.util.concurrent.*;

public class MessageController {
  private static final MessageController INSTANCE = new MessageController();
  private final Map<String, NavigableMap<Long, Message>> messages = new ConcurrentHashMap<>();

  public static MessageController getInstance() { return INSTANCE; }

  private NavigableMap<Long, Message> channel(String channelId) {
    return messages.computeIfAbsent(channelId, id -> new ConcurrentSkipListMap<>());
  }

  public void addMessage(String channelId, Message message) { channel(channelId).put(message.getMessageId(), message); }

  public long getMaxMessageId(String channelId, boolean readOnly) {
    return channel(channelId).isEmpty() ? 0 : channel(channelId).lastKey();
  }

  /**
   * metaDataIds is ignored and the whole stored message comes back, whereas the real controller
   * loads only the listed connectors.
   */
  public Message getMessageContent(String channelId, Long messageId, List<Integer> metaDataIds) {
    return channel(channelId).get(messageId);
  }

  public List<Message> getMessages(
      MessageFilter filter, String channelId, Boolean includeContent, Integer offset, Integer limit) {
    Long min = filter.getMinMessageId(), max = filter.getMaxMessageId();
    return channel(channelId).subMap(min == null ? 0 : min, true, max == null ? Long.MAX_VALUE : max, true)
        .values().stream().skip(offset).limit(limit).toList();
  }
}
