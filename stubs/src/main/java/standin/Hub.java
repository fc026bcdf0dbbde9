// Stand-in for the Evmelin Hub, a server that commands engines: it queues requests, takes replies and refuses every licence.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

public final class Hub {
  private static final ObjectMapper JSON = new ObjectMapper();
  private final Map<String, BlockingQueue<JsonNode>> queues = new ConcurrentHashMap<>();
  private final Map<String, CompletableFuture<Reply>> waiting = new ConcurrentHashMap<>();

  private record Reply(int status, byte[] body) {}

  public static void main(String[] args) throws IOException {
    System.out.println("hub on http://127.0.0.1:" + serve(Integer.parseInt(args[0])).getAddress().getPort());
  }

  public static HttpServer serve(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/engines/", new Hub()::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  /** /engines/{engineId}/requests, /replies/{id}, /licence and /ask. */
  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String[] parts = (exchange.getRequestURI().getPath() + "/-/-").split("/");
      String verb = exchange.getRequestMethod() + " " + parts[3];
      BlockingQueue<JsonNode> queue = queues.computeIfAbsent(parts[2], id -> new LinkedBlockingQueue<>());
      byte[] body = exchange.getRequestBody().readAllBytes();
      Reply reply = new Reply(404, null);
      if (verb.equals("GET requests")) {
        JsonNode next = queue.poll(20, TimeUnit.SECONDS);
        reply = new Reply(next == null ? 204 : 200, next == null ? null : JSON.writeValueAsBytes(next));
      } else if (verb.equals("POST replies") && waiting.containsKey(parts[4])) {
        String status = exchange.getRequestHeaders().getFirst("X-Engine-Status");
        waiting.remove(parts[4]).complete(new Reply(Integer.parseInt(status), body));
        reply = new Reply(204, null);
      } else if (verb.equals("POST licence")) reply = new Reply(403, null);
      else if (verb.equals("POST ask")) {
        String id = UUID.randomUUID().toString();
        CompletableFuture<Reply> answer = new CompletableFuture<>();
        waiting.put(id, answer);
        queue.add(((com.fasterxml.jackson.databind.node.ObjectNode) JSON.readTree(body)).put("id", id));
        try {
          reply = answer.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException | ExecutionException unanswered) {
          waiting.remove(id);
          reply = new Reply(504, null);
        }
      }
      boolean hasBody = reply.body != null && reply.status != 204;
      exchange.sendResponseHeaders(reply.status, hasBody ? reply.body.length : -1);
      if (hasBody) exchange.getResponseBody().write(reply.body);
    } catch (InterruptedException stopped) {
      Thread.currentThread().interrupt();
    }
  }
}
