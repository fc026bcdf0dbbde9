// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

import java.util.List;

public class Filter {
  private List<Rule> elements;

  public List<Rule> getElements() { return elements == null ? List.of() : elements; }
}
