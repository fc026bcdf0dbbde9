// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

public class ExtensionPermission {
  private final String displayName;
  private final String[] operationNames;

  /**
   * The extension name, description and task names are dropped here, while the real class keeps
   * and returns them.
   */
  public ExtensionPermission(
      String extensionName, String displayName, String description, String[] operationNames, String[] taskNames) {
    this.displayName = displayName;
    this.operationNames = operationNames;
  }

  public String getDisplayName() { return displayName; }
  public String[] getOperationNames() { return operationNames; }
}
