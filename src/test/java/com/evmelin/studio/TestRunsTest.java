/*
 * Checks draft test runs and replays of captured messages on channels built from XML with the host
 * serializer. The channel, filter and step helpers splice XML fragments together, and run sends
 * one timed request and keeps only the connectors array. The second test registers a code template
 * library in a shared singleton, which stays registered for later tests in the same JVM.
 */
package com.evmelin.studio;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.mirth.connect.donkey.model.message.*;
import com.mirth.connect.model.Channel;
import com.mirth.connect.model.codetemplates.CodeTemplateLibrary;
import com.mirth.connect.model.converters.ObjectXMLSerializer;
import com.mirth.connect.server.controllers.CodeTemplateController;
import org.junit.jupiter.api.Test;

class TestRunsTest {
  static final ObjectXMLSerializer XML = ObjectXMLSerializer.getInstance();

  /**
   * Both arguments are spliced in as raw XML; an empty string leaves that connector with no filter
   * or transformer.
   */
  static Channel channel(String id, String source, String destination) {
    return XML.deserialize("<channel><id>" + id + "</id><sourceConnector>" + source + "</sourceConnector>"
        + "<destinationConnectors><connector><metaDataId>1</metaDataId><enabled>true</enabled>"
        + destination + "</connector></destinationConnectors></channel>", Channel.class);
  }

  /**
   * The operator sits on the second rule, which is where it joins that rule to the first.
   */
  static String filter(String first, String operator, String second) {
    return "<filter><elements><rule><script>" + first + "</script></rule><rule><script>" + second
        + "</script><operator>" + operator + "</operator></rule></elements></filter>";
  }

  static String step(String script) {
    return "<transformer><elements><step><script>" + script + "</script></step></elements></transformer>";
  }

  /**
   * Index 0 of the returned array is the source and index 1 the destination, as the assertions
   * below read it.
   */
  static JsonNode run(Channel channel, String raw, int ms) {
    TestRunner.Request request = new TestRunner.Request();
    request.channel = channel;
    request.raw = raw;
    request.timeoutMs = ms;
    return new TestRunner(new EngineEnv()).run(request).get("connectors");
  }

  @Test
  void filtersStepsAndDeadline() {
    String source = filter("return /A/.test(msg);", "AND", "return /B/.test(msg);");
    String destination = filter("return false;", "OR", "return msg == 'ab';") + step("msg += '!';");
    Channel channel = channel("rules", source + step("msg = msg.toLowerCase();"), destination);
    // AB passes both source rules and becomes ab, which passes the second destination rule and
    // then gains the bang, giving ab!.
    assertEquals("ab!", run(channel, "AB", 1000).at("/1/message").asText());
    // A fails the B rule, so with AND the source reports FILTERED.
    assertEquals("FILTERED", run(channel, "A", 1000).at("/0/status").asText());
    // The catch swallows script errors, yet the run is still expected to end with the time-limit
    // error within 200 ms.
    JsonNode loop = run(channel("loop", step("for (;;) try {} catch (e) {}"), ""), "", 200);
    assertEquals("Time limit reached.", loop.at("/0/error").asText());
  }

  @Test
  void capturedMessages() {
    CodeTemplateController.getInstance().addLibrary(XML.deserialize("<codeTemplateLibrary><enabledChannelIds>"
        + "<string>captured</string></enabledChannelIds><codeTemplates><codeTemplate><name>lookup</name>"
        + "<code>function lookup() { DatabaseConnectionFactory; }</code></codeTemplate></codeTemplates>"
        + "</codeTemplateLibrary>", CodeTemplateLibrary.class));
    Channel channel = channel("captured", "", step("msg = lookup(msg);"));
    // Filtered by the engine, accepted by the draft.
    Message engine = new Message(7, null, true, new ConnectorMessage(0, Status.FILTERED, "AB", ""));
    Captures.Stored stored = new Captures.Stored(7, true, 0, "AB", engine);
    EngineCaptures captures = new EngineCaptures();
    JsonNode replay = captures.replay(channel, stored);
    assertEquals("false", replay.at("/connectors/0/same").toString());
    assertEquals("database", replay.get("stoppedBefore").asText());
    // A condition calling lookup is expected to name the template's database use, and a syntax
    // error to mention JavaScript.
    assertTrue(captures.conditionProblem(channel, "lookup()").contains("lookup: database"));
    assertTrue(captures.conditionProblem(channel, "msg ==").contains("JavaScript"));
    assertNull(captures.conditionProblem(channel, "msg == 'AB'"));
    // Character 1 of AB is B, so this matches; raw is AB, not x, so the next one does not.
    assertTrue(captures.matches(channel, stored, "msg[1] == 'B'").get("matched").asBoolean());
    assertFalse(captures.matches(channel, stored, "raw == 'x'").get("matched").asBoolean());
  }
}
