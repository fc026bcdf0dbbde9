// Stand-in for Mirth Connect, the host.
package com.mirth.connect.model.codetemplates;

import java.util.List;
import java.util.Set;

public class CodeTemplateLibrary {
  private String id;
  private Set<String> enabledChannelIds;
  private List<CodeTemplate> codeTemplates;

  public String getId() { return id; }
  public Set<String> getEnabledChannelIds() { return enabledChannelIds == null ? Set.of() : enabledChannelIds; }
  public List<CodeTemplate> getCodeTemplates() { return codeTemplates == null ? List.of() : codeTemplates; }
}
