package com.evmelin.studio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mirth.connect.donkey.model.message.ConnectorMessage;
import com.mirth.connect.donkey.model.message.Message;
import java.util.Objects;

public final class StudioService {
  private StudioService() {}

  /** Marks each connector of the run with what the engine did with the same message. */
  static void compare(ObjectNode run, Message message) {
    boolean all = true;
    for (JsonNode node : run.path("connectors")) {
      if (!node.has("status")) continue;
      ConnectorMessage engine = message.getConnectorMessages().get(node.get("metaDataId").asInt());
      String status = engine == null ? null : engine.getStatus().name();
      boolean filtered = node.get("status").asText().equals("FILTERED");
      // Both filtered, or neither filtered and with the same content.
      String encoded =
          engine == null || engine.getEncoded() == null ? null : engine.getEncoded().getContent();
      boolean same =
          filtered == "FILTERED".equals(status)
              && (filtered || Objects.equals(node.path("message").textValue(), encoded));
      ((ObjectNode) node).put("engineStatus", status).put("same", same);
      all &= same;
    }
    run.put("sameAsEngine", all);
  }
}
