// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model;

/**
 * Unlike Mirth Connect's class, which also has setters for these fields, this stub has only
 * getters.
 */
public class Connector {
  private int metaDataId;
  private String name;
  private boolean enabled;
  private Filter filter;
  private Transformer transformer;

  public int getMetaDataId() { return metaDataId; }
  public String getName() { return name; }
  public boolean isEnabled() { return enabled; }
  public Filter getFilter() { return filter; }
  public Transformer getTransformer() { return transformer; }
}
