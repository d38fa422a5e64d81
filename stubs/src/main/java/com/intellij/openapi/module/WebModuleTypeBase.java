// Stands in for the host IDE's API: the web module type; the stand-in's one module is a plain one.
package com.intellij.openapi.module;

public final class WebModuleTypeBase {
  private WebModuleTypeBase() {
  }

  public static boolean isWebModule(Module module) {
    return false;
  }
}
