/*
 * Ties the engine binding, the connect agent and the capture service to the plugin lifecycle. init
 * loads settings migrated from the old name and binds the licence. update reloads settings,
 * retires the engine user when the engine id is cleared, and restarts the agent. start and stop
 * create or close the agent and start or shut down captures. update, start and stop lock on the
 * plugin. A stop leaves the agent null until the next start.
 */
package com.evmelin.readiness;

import com.evmelin.connect.ConnectAgent;
import com.evmelin.connect.ConnectSettings;
import com.evmelin.connect.EngineBinding;
import com.evmelin.studio.EngineCaptures;
import com.mirth.connect.model.ExtensionPermission;
import com.mirth.connect.plugins.ServicePlugin;

import java.util.Properties;

/** Service plugin entry point for the Evmelin Hub extension. */
public final class ReadinessPlugin implements ServicePlugin {
  /**
   * One binding holds the settings for the agent and every lifecycle call.
   */
  private final EngineBinding binding = new EngineBinding("Evmelin Hub");
  /**
   * Created at construction, so update can restart the agent before the first start.
   */
  private ConnectAgent agent = ConnectAgent.register(new ConnectAgent(binding));

  @Override
  public String getPluginPointName() {
    return "Evmelin Hub";
  }

  @Override
  public void init(Properties props) {
    // Settings migrated from the older "Evmelin Readiness" name load without the editor-save
    // flag. A load failure is logged, and init still binds the licence.
    safeLoad(binding.migrateFrom("Evmelin Readiness", props), false);
    binding.bindLicence();
  }

  @Override
  public synchronized void update(Properties props) {
    // Read before loading, so the step below can tell that a load cleared an id that was set.
    boolean hadEngineId = binding.settings().engineId() != null;
    safeLoad(props, true);
    // This runs only when an id goes from set to cleared. Changing it to another id does not
    // retire the user.
    if (hadEngineId && binding.settings().engineId() == null) binding.retireEngineUser();
    // After a stop the agent is null. New settings then wait for the next start.
    if (agent != null) agent.restart();
  }

  @Override
  public synchronized void start() {
    // Only a stop leaves this null, so a start after a stop builds and registers a fresh agent.
    if (agent == null) agent = ConnectAgent.register(new ConnectAgent(binding));
    agent.start();
    EngineCaptures.startup();
  }

  @Override
  public synchronized void stop() {
    if (agent != null) {
      agent.close();
      agent = null;
    }
    // Captures are shut down even when no agent was running.
    EngineCaptures.shutdown();
  }

  @Override
  public Properties getDefaultProperties() {
    return ConnectSettings.defaults();
  }

  private void safeLoad(Properties props, boolean editorSave) {
    try {
      // Only RuntimeException is caught. Any other error still propagates to the caller.
      binding.load(props, editorSave);
    } catch (RuntimeException malformed) {
      // Only the exception message is logged, never the properties themselves.
      System.err.println("Evmelin Hub: settings not loaded: " + malformed.getMessage());
    }
  }

  @Override
  public ExtensionPermission[] getExtensionPermissions() {
    // Four permissions share the plugin name. Each one groups the string names in its first array
    // under one label and description.
    return new ExtensionPermission[] {
      new ExtensionPermission(
          "Evmelin Hub",
          "View Evmelin Runtime",
          "Read aggregate JVM resource pressure and deadlock count. No thread dumps or system properties.",
          new String[] {"evmelinRuntime", "evmelinConnectStatus"},
          new String[0]),
      new ExtensionPermission(
          "Evmelin Hub",
          "View Evmelin Channel Health",
          "Read channel counters and deployment drift for authorized channels. No message content or configuration.",
          new String[] {"evmelinCapabilities", "evmelinChannelReadiness"},
          new String[0]),
      new ExtensionPermission(
          "Evmelin Hub",
          "Manage Evmelin Licence",
          "Check and apply a Evmelin licence pasted in Settings → Evmelin Hub.",
          new String[] {"evmelinLicenceCheck", "evmelinLicenceApply"},
          new String[0]),
      new ExtensionPermission(
          "Evmelin Hub",
          "Run Evmelin channel tests",
          "Run a channel draft or code template tests on this engine without sending anything (Channel Studio). Replaying a stored message, and capturing live messages, also need message access.",
          new String[] {
            "evmelinTestRun",
            "evmelinTemplateTests",
            "evmelinCaptureStart",
            "evmelinCaptureList",
            "evmelinCaptureStop",
            "evmelinCaptureDelete",
            "evmelinCaptureSnapshot",
            "evmelinCaptureSnapshotDelete",
            "evmelinScriptReference",
            "evmelinScriptClass",
            "evmelinScriptPackage",
            "evmelinScriptNames",
            "evmelinGeneratedScript",
            "evmelinValidateScript"
          },
          new String[0])
    };
  }
}
