// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

public class Rule {
  public enum Operator { AND, OR }

  private String script;
  private Operator operator;

  public String getScript(boolean loadFiles) { return script; }
  public Operator getOperator() { return operator; }
}
