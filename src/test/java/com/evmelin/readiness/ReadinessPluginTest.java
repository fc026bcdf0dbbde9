/*
 * Checks the Readiness plugin end to end through the engine's controllers. The settings test
 * covers migration from the old plugin name, loading, the save audit and removal of the engine
 * user. The relay test sends hub requests through to an engine API and back, with both servers
 * started locally from the test helper package. The last test covers the allow-list and field
 * filtering that RestrictedHubData applies to what the hub may see.
 */
package com.evmelin.readiness;

import static org.junit.jupiter.api.Assertions.*;

import com.evmelin.connect.*;
import com.evmelin.studio.EngineCaptures;
import com.mirth.connect.model.*;
import com.mirth.connect.model.converters.ObjectXMLSerializer;
import com.mirth.connect.server.controllers.*;
import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.jupiter.api.*;
import standin.*;

class ReadinessPluginTest {
  /**
   * REFUSED is only the opening of the refusal body, so the tests compare against it with
   * startsWith.
   */
  static final String ID = "1a2b3c4d-0000-4000-8000-00000000000a", REFUSED = "{\"error\":\"Operation unavailable";
  static final UserController USERS = UserController.getInstance();

  @BeforeAll
  static void data() throws IOException {
    System.setProperty("mirth.appdata", Files.createTempDirectory("appdata").toString());
  }

  static Properties props(String... pairs) {
    Properties props = ConnectSettings.defaults();
    for (int i = 0; i < pairs.length; i += 2) props.setProperty(pairs[i], pairs[i + 1]);
    return props;
  }

  @Test
  void settingsMigrateLoadAuditAndRetireTheEngineUser() {
    ExtensionController.getInstance().setPluginProperties("Evmelin Readiness", props("engineId", "e-old"));
    ReadinessPlugin plugin = new ReadinessPlugin();
    plugin.init(ConnectSettings.defaults());
    User user = new User();
    user.setUsername("evmelin-hub");
    USERS.updateUser(user);
    plugin.update(props("hubUrl", "http://bad host")); // malformed: the migrated settings stay
    plugin.update(props("engineId", "e-old", "licence", "secret"));
    assertNotNull(USERS.getUser(null, "evmelin-hub"));
    List<ServerEvent> events = EventController.getInstance().getEvents();
    assertEquals("Evmelin Hub settings saved", events.get(events.size() - 1).getName());
    // Only licence is listed because the settings loaded before this save already held engineId
    // e-old, which migration took from the old plugin name's properties.
    assertEquals(Map.of("licence", "changed"), events.get(events.size() - 1).getAttributes());
    // Saving the defaults leaves the engine unlinked, and the test expects the engine user to be
    // removed then.
    plugin.update(ConnectSettings.defaults());
    assertNull(USERS.getUser(null, "evmelin-hub"));
  }

  static String ask(String hubUrl, String method, String path) throws Exception {
    HttpResponse<String> reply = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(hubUrl + "/engines/e1/ask")).POST(HttpRequest.BodyPublishers
            .ofString("{\"method\":\"" + method + "\",\"path\":\"" + path + "\"}")).build(),
        HttpResponse.BodyHandlers.ofString());
    return reply.statusCode() + " " + reply.body();
  }

  @Test
  void hubSeesAndStopsChannelsThroughTheRelay() throws Exception {
    // Port 0 lets the system choose a free port.
    String hubUrl = "http://127.0.0.1:" + Hub.serve(0).getAddress().getPort();
    ChannelController.getInstance().deployChannel(ObjectXMLSerializer.getInstance()
        .deserialize("<channel><id>" + ID + "</id><name>Ward 7</name></channel>", Channel.class));
    ReadinessPlugin plugin = new ReadinessPlugin();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream err = System.err;
    // stderr is swapped only around init to catch the licence-binding line, which the test expects
    // to report the hub's 403.
    System.setErr(new PrintStream(log, true));
    plugin.init(props("hubUrl", hubUrl, "engineId", "e1", "licence", "L",
        "engineApiUrl", "http://127.0.0.1:" + MirthHost.serveApi(0).getAddress().getPort() + "/api"));
    System.setErr(err);
    assertTrue(log.toString().contains("Evmelin Hub: licence not bound (hub answered 403)"));
    plugin.start();
    assertNotNull(EngineCaptures.get());
    // ask returns status then body of what the relay sent back. The expected entry names the
    // channel by its id prefix, not Ward 7.
    assertTrue(ask(hubUrl, "GET", "/channels/statuses").contains("{\"channelId\":\"" + ID
        + "\",\"name\":\"Channel 1a2b3c4d\",\"state\":\"STARTED\",\"statistics\":{\"RECEIVED\":0}}"));
    // A single-channel GET is outside the allow-list, so it comes back refused with 403.
    assertTrue(ask(hubUrl, "GET", "/channels/" + ID).startsWith("403 " + REFUSED));
    assertEquals("204 ", ask(hubUrl, "POST", "/channels/" + ID + "/_stop?returnErrors=true"));
    assertEquals("STOPPED", ChannelController.getInstance().getState(ID));
    plugin.update(props("hubUrl", hubUrl));
    // Dropping engineId unlinks the engine, so the thread named Evmelin Hub relay should end; the
    // loop waits up to 50 × 100 ms for that.
    for (int i = 0; i < 50 && Thread.getAllStackTraces().toString().contains("Hub relay"); i++) Thread.sleep(100);
    assertFalse(Thread.getAllStackTraces().toString().contains("Hub relay"));
    plugin.stop();
    assertNull(EngineCaptures.get());
  }

  static String filtered(String body, int status) throws Exception {
    return new String(RestrictedHubData.filter(body.getBytes(), status));
  }

  @Test
  void restrictedHubDataPassesOnlyListedRequestsAndFields() throws Exception {
    // Matching is exact: an extra query parameter, or a stop without returnErrors=true, is
    // refused.
    assertFalse(RestrictedHubData.allowed("GET", "/channels/statuses?includeUndeployed=true&a=1"));
    assertFalse(RestrictedHubData.allowed("POST", "/channels/" + ID + "/_stop"));
    assertTrue(filtered("{\"channelId\":\"" + ID + "\"}", 500).startsWith(REFUSED));
    // Fields outside the allowed set, such as name and error, are dropped and the array is
    // emptied, while statistics.RECEIVED is kept.
    assertEquals("{\"list\":{\"statistics\":{\"RECEIVED\":3}},\"entry\":[]}", filtered(
        "{\"list\":{\"name\":\"Ward 7\",\"statistics\":{\"RECEIVED\":3,\"error\":\"PID\"}},\"entry\":[\"x\"]}", 200));
    // 22 nested arrays come back as 20 with an empty object at the bottom, so nesting is cut at
    // that depth.
    assertEquals("{\"map\":" + "[".repeat(20) + "{}" + "]".repeat(20) + "}",
        filtered("{\"map\":" + "[".repeat(22) + "]".repeat(22) + "}", 200));
  }
}
