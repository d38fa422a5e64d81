// Stands in for the host IDE's API: facts about the product; its icon is the resource at the icon address (none here).
package com.intellij.openapi.application.ex;

public final class ApplicationInfoEx {
  private static final ApplicationInfoEx INSTANCE = new ApplicationInfoEx();

  public static ApplicationInfoEx getInstanceEx() {
    return INSTANCE;
  }

  public String getIconUrl() {
    return "/host_icon.png";
  }
}
