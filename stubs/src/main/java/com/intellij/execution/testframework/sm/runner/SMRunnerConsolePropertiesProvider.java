// Stands in for the host IDE's API: a run configuration that makes the settings of its test console.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;

public interface SMRunnerConsolePropertiesProvider {
  SMTRunnerConsoleProperties createTestConsoleProperties(Executor executor);
}
