/*
 * Runs a channel's filter rules and transformer steps in Rhino, the source connector first and
 * then each enabled destination, and reports for each connector whether the message was
 * transformed, filtered or failed. run() gives every connector a fresh scope loaded with the
 * channel's code templates. It shares one channelMap across all connectors and passes the source's
 * transformed msg to the destinations. matches() reuses run() and tests a condition against the
 * source's output. reach() scans script text for the OUTSIDE markers so that a run can stop before
 * code that reaches outside the engine.
 */
package com.evmelin.studio;

import static com.evmelin.connect.ConnectProtocol.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mirth.connect.model.*;

import java.util.*;
import org.mozilla.javascript.*;

/** Runs a channel's filters and transformers on a message, outside the engine. */
public final class TestRunner {
  /** Code that reaches outside the engine, by kind. */
  private static final String[][] OUTSIDE = {
    {"DatabaseConnectionFactory", "database"}, {"HTTPUtil", "HTTP"}, {"java.net", "HTTP"},
    {"FileUtil", "file"}, {"java.io.File", "file"}, {"SMTPConnection", "email"},
    {"router.routeMessage", "channel"}
  };

  private final EngineEnv env;

  public TestRunner(EngineEnv env) {
    this.env = env;
  }

  public static final class Request {
    public Channel channel;
    public String raw;
    public String inputKind;
    public long messageId;
    public Map<String, Object> sourceMap;
    public boolean stopBeforeExternal;
    public int timeoutMs;
  }

  public ObjectNode run(Request request) {
    ObjectNode run = JSON.createObjectNode().put("inputKind", request.inputKind);
    ArrayNode results = run.put("messageId", request.messageId).putArray("connectors");
    Map<String, String> templates = env.codeTemplates(request.channel.getId());
    if (request.sourceMap == null) request.sourceMap = new HashMap<>(); // kept for matches()
    Map<String, Object> channelMap = new HashMap<>();
    List<Connector> connectors = new ArrayList<>(List.of(request.channel.getSourceConnector()));
    for (Connector destination : request.channel.getDestinationConnectors())
      if (destination.isEnabled()) connectors.add(destination);
    String msg = request.raw;
    // One deadline, counted from here, covers the whole run, so time the source uses is taken from
    // what the destinations get.
    Context cx = new Limited(request.timeoutMs).enterContext();
    try {
      for (Connector connector : connectors) {
        List<Rule> rules = connector.getFilter() == null ? List.of() : connector.getFilter().getElements();
        List<Step> steps = connector.getTransformer() == null ? List.of() : connector.getTransformer().getElements();
        StringBuilder code = new StringBuilder();
        rules.forEach(rule -> code.append(rule.getScript(false)).append('\n'));
        steps.forEach(step -> code.append(step.getScript(false)).append('\n'));
        // The check covers the connector's own code and any template it calls by name; a hit stops
        // the run before this connector, which then gets no entry in connectors.
        String kind = request.stopBeforeExternal ? reach(templates, code.toString(), true) : null;
        if (kind != null) {
          run.put("stoppedBefore", kind);
          break;
        }
        ObjectNode result = results.addObject().put("metaDataId", connector.getMetaDataId())
            .put("name", connector.getName());
        try {
          Scriptable scope = scope(cx, templates, msg, request);
          // channelMap is the same Java map in every scope, so a value a source step puts there is
          // visible to destination scripts.
          ScriptableObject.putProperty(scope, "channelMap", Context.javaToJS(channelMap, scope));
          boolean accepted = true;
          // Left to right, skipping a rule that can't change the result.
          for (int i = 0; i < rules.size(); i++)
            if (i == 0 || (rules.get(i).getOperator() == Rule.Operator.OR) != accepted)
              accepted = Context.toBoolean(call(cx, scope, rules.get(i).getScript(false)));
          if (accepted) for (Step step : steps) call(cx, scope, step.getScript(false));
          result.put("status", accepted ? "TRANSFORMED" : "FILTERED");
          if (accepted) result.put("message", Context.toString(scope.get("msg", scope)));
        } catch (RuntimeException | Error failed) {
          // Script errors and the time-limit Error both land here and mark only this connector as
          // failed.
          result.put("status", "ERROR").put("error", failed.getMessage());
        }
        // Destinations take the source's transformed message; without one the run ends.
        if (connector == connectors.get(0)) {
          // A filtered or failed source has no message, so no destination runs.
          if (!result.has("message")) break;
          msg = result.get("message").asText();
        }
      }
    } finally {
      Context.exit();
    }
    return run;
  }

  public ObjectNode matches(Request request, String condition, int limitMs) {
    ObjectNode out = JSON.createObjectNode().put("matched", false);
    // This runs the whole channel, destinations included, under request.timeoutMs, but only the
    // source's result is used.
    JsonNode source = run(request).path("connectors").path(0);
    if (!source.has("message")) return out;
    Context cx = new Limited(limitMs).enterContext();
    try {
      Scriptable scope =
          scope(cx, env.codeTemplates(request.channel.getId()), source.get("message").asText(), request);
      // Only values loosely equal to true match: true and 1 do, but a string such as yes does not.
      // The newline lets a condition end in a // comment without hiding the closing parenthesis.
      Object matched = cx.evaluateString(scope, "(" + condition + "\n) == true", "condition", 1, null);
      return out.put("matched", Context.toBoolean(matched));
    } catch (RuntimeException | Error failed) {
      return out.put("error", failed.getMessage());
    } finally {
      Context.exit();
    }
  }

  /** The template the condition calls that reaches outside, as "name: kind"; null if none. */
  public String outsideKind(String channelId, String condition) {
    return reach(env.codeTemplates(channelId), condition, false);
  }

  private static Scriptable scope(Context cx, Map<String, String> templates, String msg, Request request) {
    Scriptable scope = cx.initStandardObjects();
    // Templates are evaluated into the scope first, so rules, steps and conditions can call them
    // by name.
    templates.forEach((name, code) -> cx.evaluateString(scope, code, name, 1, null));
    ScriptableObject.putProperty(scope, "msg", msg);
    ScriptableObject.putProperty(scope, "raw", request.raw);
    ScriptableObject.putProperty(scope, "sourceMap", Context.javaToJS(request.sourceMap, scope));
    return scope;
  }

  private static Object call(Context cx, Scriptable scope, String script) {
    // The wrapper lets a script use return and makes a rule's returned value the result; the
    // newline keeps a trailing // comment from swallowing the closing brace.
    return cx.evaluateString(scope, "(function() { " + script + "\n})()", "script", 1, null);
  }

  /** How code reaches outside, directly (when asked) or through a template it calls. */
  private static String reach(Map<String, String> templates, String code, boolean direct) {
    String kind = direct ? kind(code) : null;
    // Once kind is set the remaining templates are passed over, so the first hit in template order
    // is reported. A call is recognised by the template name followed by an opening parenthesis.
    for (Map.Entry<String, String> template : templates.entrySet())
      if (kind == null && code.contains(template.getKey() + "(") && kind(template.getValue()) != null)
        kind = direct ? kind(template.getValue()) : template.getKey() + ": " + kind(template.getValue());
    return kind;
  }

  private static String kind(String code) {
    for (String[] pattern : OUTSIDE) if (code.contains(pattern[0])) return pattern[1];
    return null;
  }

  private static final class Limited extends ContextFactory {
    private final long deadline;

    Limited(int limitMs) {
      deadline = System.currentTimeMillis() + limitMs;
    }

    @Override
    protected Context makeContext() {
      Context cx = super.makeContext();
      // Rhino counts instructions only in interpreted mode, which level -1 selects; without it
      // observeInstructionCount would never be called and the deadline would never fire.
      cx.setOptimizationLevel(-1);
      // The deadline is checked about every 10,000 instructions, so a script can run past it by up
      // to that much work.
      cx.setInstructionObserverThreshold(10_000);
      return cx;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {
      // An Error, so that a script's own catch can't stop it.
      if (System.currentTimeMillis() > deadline) throw new Error("Time limit reached.");
    }
  }
}
