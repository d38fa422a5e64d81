// Stands in for the host IDE's API: the settings of one browser.
package com.intellij.ide.browsers;

import java.util.ArrayList;
import java.util.List;

public abstract class BrowserSpecificSettings {
  private final List<String> myAdditionalParameters = new ArrayList<>();

  public List<String> getAdditionalParameters() {
    return myAdditionalParameters;
  }
}
