package com.evmelin.connect;

import java.util.LinkedHashMap;
import java.util.Map;

/** Text for the engine's audit events: one line, bounded in length. */
public final class EventText {
  private EventText() {}

  public static Map<String, String> attributes(Map<String, String> fields) {
    Map<String, String> clean = new LinkedHashMap<>();
    fields.forEach((key, value) -> clean.put(clean(key, 60), clean(value, 200)));
    return clean;
  }

  /** Control characters, line breaks included, become spaces; null becomes "". */
  public static String clean(String text, int max) {
    if (text == null) return "";
    String line = text.replaceAll("\\p{Cntrl}", " ").trim();
    return line.length() > max ? line.substring(0, max) : line;
  }
}
