// Stand-in for Mirth Connect, the host.
package com.mirth.connect.server.controllers;

import com.mirth.connect.model.codetemplates.CodeTemplateLibrary;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CodeTemplateController {
  private static final CodeTemplateController INSTANCE = new CodeTemplateController();
  private final List<CodeTemplateLibrary> libraries = new CopyOnWriteArrayList<>();

  public static CodeTemplateController getInstance() { return INSTANCE; }

  public void addLibrary(CodeTemplateLibrary library) { libraries.add(library); }

  /**
   * includeCodeTemplates is ignored here; the real controller leaves templates out when it is
   * false.
   */
  public List<CodeTemplateLibrary> getLibraries(Set<String> libraryIds, boolean includeCodeTemplates) {
    return libraries.stream().filter(library -> libraryIds == null || libraryIds.contains(library.getId())).toList();
  }
}
