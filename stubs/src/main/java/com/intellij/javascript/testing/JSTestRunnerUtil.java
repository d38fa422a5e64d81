// Stands in for the host IDE's API: helpers of JavaScript test runs.
package com.intellij.javascript.testing;

public final class JSTestRunnerUtil {
  private JSTestRunnerUtil() {
  }

  /** The text as a JavaScript regular expression that matches it literally. */
  public static String escapeJavaScriptRegexp(String text) {
    return text.replaceAll("[\\\\^$.*+?()\\[\\]{}|/-]", "\\\\$0");
  }
}
