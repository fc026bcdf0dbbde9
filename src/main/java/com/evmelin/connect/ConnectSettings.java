/*
 * Holds the hub link settings and converts them to and from plugin Properties. Values that are
 * absent or blank come in as null, and null values go out as empty strings.
 */
package com.evmelin.connect;

import java.net.URI;
import java.util.Objects;
import java.util.Properties;

/** The extension's settings. A blank hubUrl or engineId leaves the engine unlinked. */
public record ConnectSettings(URI hubUrl, String engineId, URI engineApiUrl, String licence) {

  public static Properties defaults() {
    return new ConnectSettings(null, null, URI.create("https://localhost:8443/api"), null).properties();
  }

  Properties properties() {
    Properties props = new Properties();
    props.setProperty("hubUrl", Objects.toString(hubUrl, ""));
    props.setProperty("engineId", Objects.toString(engineId, ""));
    props.setProperty("engineApiUrl", Objects.toString(engineApiUrl, ""));
    props.setProperty("licence", Objects.toString(licence, ""));
    return props;
  }

  /** A malformed address throws IllegalArgumentException. */
  public static ConnectSettings parse(Properties props) {
    String hubUrl = value(props, "hubUrl"), engineApiUrl = value(props, "engineApiUrl");
    // URI.create throws IllegalArgumentException before any record exists, so callers get either
    // complete settings or an exception.
    return new ConnectSettings(hubUrl == null ? null : URI.create(hubUrl), value(props, "engineId"),
        engineApiUrl == null ? null : URI.create(engineApiUrl), value(props, "licence"));
  }

  private static String value(Properties props, String key) {
    String value = props.getProperty(key);
    return value == null || value.isBlank() ? null : value.trim();
  }

  public boolean linked() {
    // Either value missing leaves the engine unlinked, and then neither the relay nor licence
    // binding runs.
    return hubUrl != null && engineId != null;
  }

  URI hub(String path) {
    // For example, engineId e1 and path /requests give hubUrl followed by /engines/e1/requests.
    return URI.create(hubUrl + "/engines/" + engineId + path);
  }
}
