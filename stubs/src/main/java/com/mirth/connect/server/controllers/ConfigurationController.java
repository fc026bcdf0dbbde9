// Stand-in for Mirth Connect, the host.
package com.mirth.connect.server.controllers;

import com.mirth.commons.encryption.Encryptor;
import java.nio.file.Paths;
import java.util.UUID;

public class ConfigurationController {
  private static final ConfigurationController INSTANCE = new ConfigurationController();
  private final String serverId = UUID.randomUUID().toString();

  public static ConfigurationController getInstance() { return INSTANCE; }

  /**
   * Read from a system property here, not from the server's configuration file.
   */
  public String getApplicationDataDir() { return System.getProperty("mirth.appdata", "appdata"); }
  public String getServerId() { return serverId; }
  public Encryptor getEncryptor() { return new Encryptor(Paths.get(getApplicationDataDir(), "stand-in.key")); }
}
