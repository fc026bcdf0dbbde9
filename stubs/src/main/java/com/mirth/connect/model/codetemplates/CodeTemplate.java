// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model.codetemplates;

public class CodeTemplate {
  private String name, code;

  public String getName() { return name; }
  public String getCode() { return code; }
}
