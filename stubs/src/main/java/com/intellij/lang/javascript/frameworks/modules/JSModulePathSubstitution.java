// Stands in for the host IDE's API: a module path mapped to the paths it stands for (e.g. an entry of package.json "exports").
package com.intellij.lang.javascript.frameworks.modules;

import java.util.List;

public class JSModulePathSubstitution {
  private final String myMappedName;
  private final List<String> myMappings;

  public JSModulePathSubstitution(String mappedName, List<String> mappings) {
    myMappedName = mappedName;
    myMappings = mappings;
  }

  public String getMappedName() {
    return myMappedName;
  }

  public List<String> getMappings() {
    return myMappings;
  }
}
