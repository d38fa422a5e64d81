// Stands in for the host IDE's API: makes the test console of a test framework.
package com.intellij.execution.testframework.sm;

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;

public final class SMTestRunnerConnectionUtil {
  private SMTestRunnerConnectionUtil() {
  }

  public static BaseTestsOutputConsoleView createConsole(String testFrameworkName, SMTRunnerConsoleProperties consoleProperties) {
    // The framework name goes unused here, unlike in the host.
    return new BaseTestsOutputConsoleView(consoleProperties);
  }
}
