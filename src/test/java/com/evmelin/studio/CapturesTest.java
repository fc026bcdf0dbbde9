/*
 * Tests capture handling through EngineCaptures, using the engine's controllers and a FileStore
 * under a temporary app data folder. The first test follows a stored capture from startup until
 * its limit, the second checks the store's layout on disk and its sealing, and the third checks
 * the storage-mode settings that make a channel unfit for capturing.
 */
package com.evmelin.studio;

import static org.junit.jupiter.api.Assertions.*;

import com.evmelin.connect.ConnectProtocol;
import com.fasterxml.jackson.databind.JsonNode;
import com.mirth.connect.donkey.model.message.*;
import com.mirth.connect.model.*;
import com.mirth.connect.model.converters.ObjectXMLSerializer;
import com.mirth.connect.server.controllers.*;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;

class CapturesTest {
  static Path data;

  @BeforeAll
  static void data() throws IOException {
    System.setProperty("mirth.appdata", (data = Files.createTempDirectory("appdata")).toString());
  }

  static Channel channel(String xml) {
    return ObjectXMLSerializer.getInstance().deserialize("<channel>" + xml + "</channel>", Channel.class);
  }

  static EngineCaptures.FileStore store(String folder) {
    return new EngineCaptures.FileStore(data.resolve(folder), new EngineCaptures.EngineCipher());
  }

  @Test
  void startupLoadsCapturesThatKeepMatchingMessagesUntilTheirLimit() throws Exception {
    String channelId = "c0ffee00-0000-4000-8000-000000000001", id = "0123456789abcdef0123456789abcdef";
    ChannelController.getInstance().deployChannel(channel("<id>" + channelId + "</id><sourceConnector/>"));
    long n = 0;
    // The three processed messages get ids 1, 2 and 3, which line up with the capture's next of 1.
    for (String raw : List.of("ADT^A01", "ORU^R01", "ADT^A08"))
      MessageController.getInstance().addMessage(channelId, new Message(++n, Calendar.getInstance(),
          true, new ConnectorMessage(0, Status.TRANSFORMED, raw, raw)));
    EngineCaptures.FileStore store = store("evmelin-captures");
    // An unreadable capture sits beside the real one; startup is expected to skip it and still
    // load the other.
    store.saveCapture("f".repeat(32), "not a capture".getBytes());
    // With limit 2 and a condition on ADT, messages 1 and 3 fill the capture, and it is marked
    // ended on the following tick.
    store.saveCapture(id, ("{\"channelId\":\"" + channelId + "\",\"condition\":\"msg.indexOf('ADT') == 0\","
        + "\"userId\":7,\"ip\":\"10.0.0.5\",\"until\":" + Long.MAX_VALUE + ",\"limit\":2,\"next\":1}").getBytes());
    EngineCaptures.startup();
    JsonNode saved;
    // Polls the saved capture up to 100 times at 100 ms intervals until its ended flag is set.
    for (int i = 0; !(saved = ConnectProtocol.JSON.readTree(store.captures().get(id))).path("ended").asBoolean()
        && i++ < 100; ) Thread.sleep(100);
    EngineCaptures.shutdown();
    assertEquals(List.of("ADT^A01", "ADT^A08"), saved.path("messages").findValuesAsText("raw"));
    List<ServerEvent> events = EventController.getInstance().getEvents();
    ServerEvent ended = events.get(events.size() - 1);
    // The end event must carry the userId and ip saved in the capture.
    assertEquals("Capture ended 7 10.0.0.5", ended.getName() + " " + ended.getUserId() + " " + ended.getIpAddress());
  }

  @Test
  void fileStoreSealsEachPartAndRefusesBadIds() throws Exception {
    EngineCaptures.FileStore store = store("store");
    String a = "a".repeat(32), b = "b".repeat(32);
    store.saveCapture(a, "PID|Smith".getBytes());
    store.saveSnapshot(a, 3, "snap".getBytes());
    // The capture.bin file on disk must not contain the plain text.
    assertFalse(Files.readString(data.resolve("store/" + a + "/capture.bin")).contains("Smith"));
    assertEquals("snap", new String(store.snapshot(a, 3)));
    store.deleteSnapshot(a, 3);
    assertNull(store.snapshot(a, 3));
    Files.createDirectories(data.resolve("store/" + b));
    Map<String, byte[]> found = store.captures();
    assertEquals("PID|Smith", new String(found.get(a)));
    // A capture folder without a capture file is listed with empty content.
    assertEquals(0, found.get(b).length);
    store.delete(a);
    assertFalse(Files.exists(data.resolve("store/" + a)));
    // A path-like id is refused with IOException rather than written outside the store.
    assertThrows(IOException.class, () -> store.saveCapture("../" + a, new byte[0]));
  }

  @Test
  void storageProblemNeedsTheOriginalMessageKept() {
    EngineCaptures engine = new EngineCaptures();
    String mode = "<properties><messageStorageMode>";
    // Either setting makes storageProblem return a message: one naming metadata, the other asking
    // to untick content removal.
    assertTrue(engine.storageProblem(channel(mode + "METADATA</messageStorageMode></properties>"))
        .contains("metadata"));
    assertTrue(engine.storageProblem(channel(mode + "RAW</messageStorageMode>"
        + "<removeContentOnCompletion>true</removeContentOnCompletion></properties>")).contains("Untick"));
  }
}
