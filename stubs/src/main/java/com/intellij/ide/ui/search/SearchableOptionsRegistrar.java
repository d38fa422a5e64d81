// Stands in for the host IDE's API: words that the settings search leads to a page; kept in memory.
package com.intellij.ide.ui.search;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SearchableOptionsRegistrar {
  private static final SearchableOptionsRegistrar INSTANCE = new SearchableOptionsRegistrar();
  private final Map<String, String> myConfigurableIdByOption = new ConcurrentHashMap<>();

  public static SearchableOptionsRegistrar getInstance() {
    return INSTANCE;
  }

  public void addOption(String option, String path, String hit, String configurableId, String configurableDisplayName) {
    myConfigurableIdByOption.put(option, configurableId);
  }
}
