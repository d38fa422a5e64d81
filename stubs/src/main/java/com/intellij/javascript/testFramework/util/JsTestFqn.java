// Stands in for the host IDE's API: the full name of a test.
package com.intellij.javascript.testFramework.util;

import java.util.List;

public final class JsTestFqn {
  private JsTestFqn() {
  }

  /** The names of the suites and the test, outermost first, joined with dots. */
  public static String getPresentableName(List<String> names) {
    return String.join(".", names);
  }
}
