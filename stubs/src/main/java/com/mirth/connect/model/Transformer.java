// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

import java.util.List;

public class Transformer {
  private List<Step> elements;

  public List<Step> getElements() { return elements == null ? List.of() : elements; }
}
