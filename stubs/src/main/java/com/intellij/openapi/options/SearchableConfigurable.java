// Stands in for the host IDE's API: a settings page with an id that the settings search finds.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
  String getId();

  default Runnable enableSearch(String option) {
    return null;
  }
}
