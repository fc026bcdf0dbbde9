/*
 * Relays requests the hub has queued to the engine's REST API and posts the filtered replies back,
 * on one daemon thread per agent. start() takes the settings from the EngineBinding at that moment
 * and runs the polling loop with them. close() interrupts the loop, and restart() does both, so a
 * settings change reaches a running relay only through restart(). register() keeps at most one
 * agent registered and closes the one it replaces.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;

/** Relays the hub's requests to the engine API, through {@link RestrictedHubData}. */
public final class ConnectAgent {
  private static ConnectAgent registered;

  private final EngineBinding binding;
  private final HttpClient http = HttpClient.newHttpClient();
  /**
   * A non-null value makes start() return at once, so each agent runs at most one relay thread
   * until close() clears it.
   */
  private Thread relay;

  public ConnectAgent(EngineBinding binding) {
    this.binding = binding;
  }

  /** Registering closes the agent registered before. */
  public static synchronized ConnectAgent register(ConnectAgent agent) {
    if (registered != null && registered != agent) registered.close();
    return registered = agent;
  }

  public synchronized void start() {
    ConnectSettings settings = binding.settings();
    if (relay != null) return;
    if (!settings.linked()) {
      System.err.println("Evmelin Hub: not linked to a hub (hubUrl or engineId is blank).");
      return;
    }
    // The settings are captured here, so the loop keeps the hub address, engine id and engine API
    // URL it started with until restart().
    relay = new Thread(() -> relay(settings), "Evmelin Hub relay");
    relay.setDaemon(true);
    relay.start();
  }

  public synchronized void close() {
    if (relay != null) relay.interrupt();
    relay = null;
  }

  public synchronized void restart() {
    close();
    start();
  }

  private void relay(ConnectSettings settings) {
    String authorization = null; // made before the round's first engine call
    while (!Thread.currentThread().isInterrupted()) {
      try {
        // A poll that times out after 60 s throws, is logged and goes through the 5 s retry below.
        var polled = http.send(HttpRequest.newBuilder(settings.hub("/requests")).timeout(Duration.ofSeconds(60)).build(), BodyHandlers.ofByteArray());
        // 204 means no request was waiting, so the loop polls again at once.
        if (polled.statusCode() == 204) continue;
        if (polled.statusCode() != 200) throw new IOException("hub answered " + polled.statusCode());
        JsonNode request = ConnectProtocol.JSON.readTree(polled.body());
        String method = request.path("method").asText(null), path = request.path("path").asText(null);
        int status = 403;
        // The default answer is a refusal: a request that fails the allow-list gets the filter's
        // output for no body and status 403.
        byte[] reply = RestrictedHubData.filter(null, status);
        if (RestrictedHubData.allowed(method, path)) {
          // Only the first allowed request opens the engine user, and later ones reuse its header,
          // because each call to openEngineUser sets a fresh password.
          if (authorization == null) authorization = binding.openEngineUser();
          var engine = http.send(HttpRequest.newBuilder(URI.create(settings.engineApiUrl() + path))
              .method(method, HttpRequest.BodyPublishers.noBody()).timeout(Duration.ofSeconds(30))
              .header("Authorization", authorization).header("X-Requested-With", "Evmelin Hub")
              .header("Accept", "application/json").build(), BodyHandlers.ofByteArray());
          reply = RestrictedHubData.filter(engine.body(), status = engine.statusCode());
        }
        // Every polled request gets a reply under its id, with the engine's status (or 403) in a
        // header, whether or not the engine was called.
        http.send(HttpRequest.newBuilder(settings.hub("/replies/" + request.path("id").asText()))
            .header("X-Engine-Status", String.valueOf(status))
            .POST(HttpRequest.BodyPublishers.ofByteArray(reply)).build(), BodyHandlers.discarding());
      } catch (InterruptedException stopped) {
        return;
      } catch (Exception failure) {
        System.err.println("Evmelin Hub: relay failed, retrying in 5 s: " + failure);
        try {
          Thread.sleep(5_000);
        } catch (InterruptedException stopped) {
          return;
        }
      }
    }
  }
}
