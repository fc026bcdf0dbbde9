// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

public class Step {
  private String script;

  public String getScript(boolean loadFiles) { return script; }
}
