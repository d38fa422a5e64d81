// Stands in for the host IDE's API: the test runners' messages that the built files use.
package com.intellij.execution.testframework;

import java.text.MessageFormat;
import java.util.Map;

public final class TestRunnerBundle {
  private static final Map<String, String> MESSAGES = Map.of("all.tests.scope.presentable.text", "All Tests");

  private TestRunnerBundle() {
  }

  public static String message(String key, Object... params) {
    return MessageFormat.format(MESSAGES.getOrDefault(key, key), params);
  }
}
