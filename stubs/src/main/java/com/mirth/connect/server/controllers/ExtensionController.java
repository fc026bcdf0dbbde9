// Stand-in for Mirth Connect, the host.
package com.mirth.connect.server.controllers;

import java.io.*;
import java.nio.file.*;
import java.util.Properties;

public class ExtensionController {
  private static final ExtensionController INSTANCE = new ExtensionController();

  public static ExtensionController getInstance() { return INSTANCE; }

  private Path file(String pluginName) {
    return Paths.get(ConfigurationController.getInstance().getApplicationDataDir(), pluginName + ".properties");
  }

  /**
   * Properties live in one file per plugin under the data folder, and a missing file gives empty
   * properties; the real controller keeps them in the database.
   */
  public Properties getPluginProperties(String pluginName) {
    Properties properties = new Properties();
    try (Reader in = Files.newBufferedReader(file(pluginName))) {
      properties.load(in);
    } catch (NoSuchFileException none) {
    } catch (IOException unreadable) {
      throw new UncheckedIOException(unreadable);
    }
    return properties;
  }

  public void setPluginProperties(String pluginName, Properties properties) {
    try {
      Files.createDirectories(file(pluginName).getParent());
      try (Writer out = Files.newBufferedWriter(file(pluginName))) {
        properties.store(out, pluginName);
      }
    } catch (IOException unwritable) {
      throw new UncheckedIOException(unwritable);
    }
  }
}
