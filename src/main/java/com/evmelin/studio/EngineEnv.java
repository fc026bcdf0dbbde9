package com.evmelin.studio;

import com.mirth.connect.model.codetemplates.CodeTemplate;
import com.mirth.connect.model.codetemplates.CodeTemplateLibrary;
import com.mirth.connect.server.controllers.CodeTemplateController;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EngineEnv {
  /** Name to code of the templates in the libraries enabled for the channel, in library order. */
  public Map<String, String> codeTemplates(String channelId) {
    Map<String, String> templates = new LinkedHashMap<>();
    for (CodeTemplateLibrary library :
        CodeTemplateController.getInstance().getLibraries(null, true))
      if (library.getEnabledChannelIds().contains(channelId))
        for (CodeTemplate template : library.getCodeTemplates())
          templates.put(template.getName(), template.getCode());
    return templates;
  }
}
