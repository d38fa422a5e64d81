// Stands in for the host IDE's API: facts about the product: its build number.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public final class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() {
    return INSTANCE;
  }

  public BuildNumber getBuild() {
    return new BuildNumber("HOST", 1);
  }
}
