// Stands in for the host IDE's API: words that the settings search leads to a page; there is no settings search here.
package com.intellij.ide.ui.search;

public class SearchableOptionsRegistrar {
  private static final SearchableOptionsRegistrar INSTANCE = new SearchableOptionsRegistrar();

  public static SearchableOptionsRegistrar getInstance() {
    return INSTANCE;
  }

  public void addOption(String option, String path, String hit, String configurableId, String configurableDisplayName) {
  }
}
