/*
 * Owns the engine's current link settings and the side effects tied to them: auditing an editor
 * save, carrying settings over from an older plugin name, binding the licence at the hub, and
 * managing the engine user that the relay authenticates as. load() replaces the volatile settings
 * field as a whole, so a reader such as bindLicence copies it once and works from that copy.
 */
package com.evmelin.connect;

import com.mirth.connect.model.ServerEvent;
import com.mirth.connect.model.User;
import com.mirth.connect.server.controllers.*;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/** The engine's binding to the hub: its settings, its licence and its engine user. */
public final class EngineBinding {
  private static final String ENGINE_USER = "evmelin-hub";
  private final String name;
  private volatile ConnectSettings settings = ConnectSettings.parse(ConnectSettings.defaults());

  public EngineBinding(String name) {
    this.name = name;
  }

  public ConnectSettings settings() {
    return settings;
  }

  /** Parses, then replaces. An editor save is audited with the names of the changed keys only. */
  public void load(Properties props, boolean editorSave) {
    // Parsing comes first, so a malformed address throws before settings is replaced, and the
    // previous settings stay in force.
    ConnectSettings before = settings, next = ConnectSettings.parse(props);
    settings = next;
    if (!editorSave) return;
    Map<String, String> changed = new LinkedHashMap<>();
    Properties old = before.properties();
    next.properties().forEach((key, value) -> {
      // Values are compared as the strings from properties(), so null and empty count as equal.
      // For example, licence going from unset to secret, with nothing else changed, yields
      // {licence=changed}.
      if (!Objects.equals(value, old.get(key))) changed.put((String) key, "changed");
    });
    EventController.getInstance().dispatchEvent(new ServerEvent(
        ConfigurationController.getInstance().getServerId(), name + " settings saved",
        ServerEvent.Level.INFORMATION, ServerEvent.Outcome.SUCCESS, EventText.attributes(changed)));
  }

  public Properties migrateFrom(String oldName, Properties props) {
    Properties old = ExtensionController.getInstance().getPluginProperties(oldName);
    // Migration runs only while props still equal the defaults, meaning nothing has been set under
    // the new name, and only when the old name has stored properties.
    if (!ConnectSettings.defaults().equals(props) || old == null || old.isEmpty()) return props;
    Properties migrated = ConnectSettings.defaults();
    // Old values overwrite the defaults key by key, and the defaults fill any key the old
    // properties lack.
    migrated.putAll(old);
    ExtensionController.getInstance().setPluginProperties(name, migrated);
    return migrated;
  }

  public void bindLicence() {
    ConnectSettings current = settings;
    if (current.licence() == null || !current.linked()) return;
    String refused;
    try {
      HttpRequest bind = HttpRequest.newBuilder(current.hub("/licence")).timeout(Duration.ofSeconds(30))
          .POST(HttpRequest.BodyPublishers.ofString(current.licence())).build();
      int status = HttpClient.newHttpClient().send(bind, HttpResponse.BodyHandlers.discarding()).statusCode();
      refused = status == 200 ? null : "hub answered " + status;
    } catch (Exception unreachable) {
      refused = "hub unreachable: " + unreachable.getClass().getSimpleName();
    }
    System.err.println(refused == null ? name + ": licence bound" : name + ": licence not bound (" + refused + ")");
  }

  /** Makes sure the engine user exists with a new random password, kept only in the returned header. */
  String openEngineUser() {
    UserController users = UserController.getInstance();
    if (users.getUser(null, ENGINE_USER) == null) {
      User user = new User();
      user.setUsername(ENGINE_USER);
      users.updateUser(user);
    }
    byte[] secret = new byte[24];
    new SecureRandom().nextBytes(secret);
    String password = Base64.getUrlEncoder().encodeToString(secret);
    // The password is reset even for a user that already existed, so a header returned by an
    // earlier call carries a password that no longer matches.
    users.checkOrUpdateUserPassword(users.getUser(null, ENGINE_USER).getId(), password);
    return "Basic " + Base64.getEncoder().encodeToString((ENGINE_USER + ":" + password).getBytes());
  }

  public void retireEngineUser() {
    User user = UserController.getInstance().getUser(null, ENGINE_USER);
    if (user != null) UserController.getInstance().removeUser(user.getId(), null);
  }
}
