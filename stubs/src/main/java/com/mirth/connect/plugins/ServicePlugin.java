// Stand-in for Mirth Connect, the host.
package com.mirth.connect.plugins;

import com.mirth.connect.model.ExtensionPermission;
import java.util.Properties;

public interface ServicePlugin {
  String getPluginPointName();
  void init(Properties properties);
  void update(Properties properties);
  void start();
  void stop();
  Properties getDefaultProperties();
  ExtensionPermission[] getExtensionPermissions();
}
