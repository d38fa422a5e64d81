// Stands in for the host IDE's API: a product's build number, e.g. HOST-1.
package com.intellij.openapi.util;

public final class BuildNumber {
  private final String myProductCode;
  private final int myBaselineVersion;

  public BuildNumber(String productCode, int baselineVersion) {
    myProductCode = productCode;
    myBaselineVersion = baselineVersion;
  }

  public String asString() {
    return myProductCode + "-" + myBaselineVersion;
  }
}
