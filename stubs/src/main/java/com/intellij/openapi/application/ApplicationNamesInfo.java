// Stands in for the host IDE's API: the names of the product.
package com.intellij.openapi.application;

public final class ApplicationNamesInfo {
  private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

  public static ApplicationNamesInfo getInstance() {
    return INSTANCE;
  }

  public String getProductName() {
    return "IDE";
  }

  public String getFullProductName() {
    return "Host IDE";
  }
}
