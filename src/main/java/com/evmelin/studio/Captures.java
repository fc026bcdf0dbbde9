/*
 * Follows each capture's channel from its saved message id onward, keeping every processed message
 * that satisfies the capture's condition, until a time or count limit ends the capture. load()
 * reads the captures from the Store into memory. Each tick() walks them through follow(), which
 * asks the Engine for message statuses and contents, writes the capture back whenever it advances
 * and records its end through Audit. Matching and message access go through the Engine interface,
 * so the class makes no engine calls of its own.
 */
package com.evmelin.studio;

import com.evmelin.connect.ConnectProtocol;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mirth.connect.model.Channel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/** Channel Studio's captures: each keeps a channel's new messages that match its condition. */
public final class Captures {
  public static final Pattern CAPTURE_ID = Pattern.compile("[0-9a-f]{32}");

  public interface Engine {
    Channel deployed(String channelId);
    boolean isDeployed(String channelId);
    String storageProblem(Channel channel);
    long maxMessageId(String channelId);
    Stored message(String channelId, long id);
    Stored status(String channelId, long id);
    double cpuLoad();
    ObjectNode matches(Channel channel, Stored got, String condition);
    ObjectNode replay(Channel channel, Stored got);
    String conditionProblem(Channel channel, String condition);
  }

  public interface Store {
    void saveCapture(String id, byte[] plain) throws Exception;
    void saveSnapshot(String id, int index, byte[] plain) throws Exception;
    byte[] snapshot(String id, int index) throws Exception;
    void deleteSnapshot(String id, int index);
    void delete(String id);
    Map<String, byte[]> captures();
    long bytesUsed();
  }

  public interface Audit {
    void record(Capture capture, boolean succeeded, String message, Map<String, String> fields);
  }

  public static final class Stored {
    public final long id;
    public final boolean processed;
    public final long at;
    public final String raw;
    public final Object engineMessage;

    public Stored(long id, boolean processed, long at, String raw, Object engineMessage) {
      this.id = id;
      this.processed = processed;
      this.at = at;
      this.raw = raw;
      this.engineMessage = engineMessage;
    }
  }

  /** Saved as JSON; next is the next message id to look at. */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static final class Capture {
    /**
     * Jackson reads and writes these private fields without setters because of the
     * field-visibility setting; load() also overwrites id with the store key.
     */
    private String id, channelId, condition, ip;
    private int userId, limit;
    private long until, next;
    private boolean ended;
    private ArrayNode messages = ConnectProtocol.JSON.createArrayNode();

    public int userId() {
      return userId;
    }

    public String ip() {
      return ip;
    }
  }

  private final Engine engine;
  private final Store store;
  private final Audit audit;
  private final LongSupplier clock;
  private final Map<String, Capture> captures = new LinkedHashMap<>();

  public Captures(Engine engine, Store store, Audit audit, LongSupplier clock) {
    this.engine = engine;
    this.store = store;
    this.audit = audit;
    this.clock = clock;
  }

  /** A capture that doesn't parse is skipped; the rest load. */
  public void load() {
    store.captures().forEach((id, plain) -> {
      try {
        Capture capture = ConnectProtocol.JSON.readValue(plain, Capture.class);
        // The store key wins over any id inside the JSON, so save() writes the capture back under
        // the key it was found by.
        capture.id = id;
        captures.put(id, capture);
      } catch (Exception unreadable) {
        System.err.println("Evmelin Hub: capture " + id + " not loaded: " + unreadable);
      }
    });
  }

  /** Runs every 2 s; a failure in one capture is logged and the others go on. */
  public void tick() {
    for (Capture capture : captures.values()) {
      if (capture.ended) continue;
      try {
        follow(capture);
      } catch (Exception failure) {
        System.err.println("Evmelin Hub: capture " + capture.id + " failed: " + failure);
      }
    }
  }

  private void follow(Capture capture) throws Exception {
    // Ending is checked before reading, so a capture that reaches its limit during a tick is
    // marked ended, saved and audited only on the following tick.
    if (clock.getAsLong() > capture.until || capture.messages.size() >= capture.limit) {
      capture.ended = true;
      save(capture);
      audit.record(capture, true, "Capture ended", Map.of("captureId", capture.id,
          "channelId", capture.channelId, "messages", String.valueOf(capture.messages.size())));
      return;
    }
    // An undeployed channel leaves the capture waiting without ending it.
    if (!engine.isDeployed(capture.channelId)) return;
    long first = capture.next, max = engine.maxMessageId(capture.channelId);
    // Worked example: with next 1, max 3, limit 2 and a condition matching ADT, id 1 ADT^A01 is
    // kept, id 2 ORU^R01 is not, id 3 ADT^A08 is kept, and the loop leaves next at 4.
    for (; capture.next <= max && capture.messages.size() < capture.limit; capture.next++) {
      // Breaking here leaves next on the unread id, which the next tick reads again.
      if (Thread.currentThread().isInterrupted()) break;
      Stored status = engine.status(capture.channelId, capture.next);
      // A missing status is treated as a gap in the ids and skipped for good.
      if (status == null) continue;
      // An unprocessed message is looked at again at the next tick.
      if (!status.processed) break;
      Stored got = engine.message(capture.channelId, capture.next);
      if (got == null || got.raw == null) continue;
      if (engine.matches(engine.deployed(capture.channelId), got, capture.condition).path("matched").booleanValue())
        capture.messages.addObject().put("id", got.id).put("at", got.at).put("raw", got.raw);
    }
    // Writes only when next moved, which covers every tick that added messages.
    if (capture.next != first) save(capture);
  }

  private void save(Capture capture) throws Exception {
    store.saveCapture(capture.id, ConnectProtocol.JSON.writeValueAsBytes(capture));
  }
}
