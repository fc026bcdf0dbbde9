/*
 * Limits hub access to engine data. allowed admits only a few fixed GET paths and the channel or
 * connector control POSTs. filter rebuilds each successful engine reply as a new JSON tree.
 * project walks that tree and keeps only whitelisted numeric keys, whitelisted status strings,
 * well-formed channel ids and the containers that hold them. The three key sets are fixed and
 * shared by every call.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Restricted view of engine data. Only a fixed set of requests is allowed, and engine responses are
 * projected to structural status fields or refused outright: replies are parsed, filtered and
 * re-serialized, never forwarded as they are.
 */
public final class RestrictedHubData {
  private RestrictedHubData() {}

  public static boolean allowed(String method, String pathQuery) {
    // A null path is refused before either match, so neither the equals checks nor the regex ever
    // see null.
    if (pathQuery == null) return false;
    if ("GET".equals(method))
      return pathQuery.equals("/channels/statuses?includeUndeployed=true")
          || pathQuery.equals("/channels/statuses")
          || pathQuery.equals("/channels/idsAndNames")
          || pathQuery.equals("/extensions/evmelin/runtime");
    // Any method other than GET or POST is refused. matches needs the whole string to fit, query
    // included. For example, "/channels/<36 hex or dash chars>/_pause?returnErrors=true" and
    // "/channels/<id>/connector/3/_stop?returnErrors=true" pass, but a connector "_pause" or a
    // missing query does not.
    return "POST".equals(method)
        && pathQuery.matches(
            "/channels/[0-9a-fA-F-]{36}/(_(start|stop|pause|resume)|connector/[0-9]{1,9}/_(start|stop))\\?returnErrors=true");
  }

  /**
   * Kept only when the value is an integral number: "sent": 12 survives, while "sent": "12" or 1.5
   * is dropped.
   */
  private static final Set<String> NUMBERS =
      Set.of(
          "schemaVersion",
          "observedAt",
          "uptimeMs",
          "heapUsedBytes",
          "heapMaxBytes",
          "threadCount",
          "deadlockedThreads",
          "diskTotalBytes",
          "diskUsableBytes",
          "metaDataId",
          "deployedRevisionDelta",
          "received",
          "sent",
          "error",
          "queued",
          "filtered",
          "RECEIVED",
          "SENT",
          "ERROR",
          "QUEUED",
          "FILTERED",
          "TRANSFORMED",
          "PENDING");

  /**
   * A value under one of these keys is rebuilt by project, one level deeper, not copied.
   */
  private static final Set<String> CONTAINERS =
      Set.of(
          "list",
          "dashboardStatus",
          "childStatuses",
          "statistics",
          "lifetimeStatistics",
          "entry",
          "map");

  /**
   * The only text accepted under the keys "state", "statusType" and "status". Any other string is
   * dropped.
   */
  private static final Set<String> STATES =
      Set.of(
          "STARTED",
          "STOPPED",
          "PAUSED",
          "PAUSING",
          "STARTING",
          "STOPPING",
          "UNDEPLOYED",
          "DEPLOYING",
          "UNDEPLOYING",
          "CHANNEL",
          "SOURCE_CONNECTOR",
          "DESTINATION_CONNECTOR",
          "RECEIVED",
          "SENT",
          "ERROR",
          "QUEUED",
          "FILTERED",
          "TRANSFORMED",
          "PENDING");

  /** An engine error body may echo data verbatim, so a failure status collapses to one fixed line. */
  public static byte[] filter(byte[] body, int status) throws Exception {
    // The body is never read on a failure status.
    if (status >= 400)
      return "{\"error\":\"Operation unavailable under the Hub patient-data restriction. Review details locally.\"}"
          .getBytes(StandardCharsets.UTF_8);
    // A null or empty body is read as an empty object, so the reply becomes "{}".
    JsonNode tree =
        ConnectProtocol.JSON.readTree(body == null || body.length == 0 ? "{}".getBytes() : body);
    return ConnectProtocol.JSON.writeValueAsBytes(project(tree, 0));
  }

  private static JsonNode project(JsonNode node, int depth) {
    // Past depth 20 the whole subtree is replaced by an empty object. filter starts the count at
    // 0.
    if (depth > 20) return ConnectProtocol.JSON.createObjectNode();
    if (node.isArray()) {
      ArrayNode array = ConnectProtocol.JSON.createArrayNode();
      // Scalar array elements are dropped: [1, {"sent":2}] becomes [{"sent":2}].
      for (JsonNode child : node) if (child.isContainerNode()) array.add(project(child, depth + 1));
      return array;
    }
    ObjectNode object = ConnectProtocol.JSON.createObjectNode();
    // A bare scalar at the top level, such as a string reply, becomes {}.
    if (!node.isObject()) return object;
    node.fields()
        .forEachRemaining(
            entry -> {
              String key = entry.getKey();
              JsonNode value = entry.getValue();
              // Any key matching no branch below is left out. Kept keys follow the input order.
              if (NUMBERS.contains(key) && value.isIntegralNumber()) object.set(key, value);
              else if (CONTAINERS.contains(key) && value.isContainerNode())
                object.set(key, project(value, depth + 1));
              else if ((key.equals("state") || key.equals("statusType") || key.equals("status"))
                  && value.isTextual()
                  && STATES.contains(value.asText())) object.set(key, value);
              else if (key.equals("channelId")
                  && value.isTextual()
                  && value
                      .asText()
                      .matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
                object.set(key, value);
                // A name is made from the id's first eight characters, so "0f1e2d3c-…" gives
                // "Channel 0f1e2d3c". Any name in the reply is never copied.
                object.put("name", "Channel " + value.asText().substring(0, 8));
              }
            });
    return object;
  }
}
