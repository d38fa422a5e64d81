// Stands in for the host IDE's API: the run of a JavaScript test run configuration.
package com.intellij.javascript.testing.runConfiguration;

import com.intellij.javascript.nodejs.execution.NodeBaseRunProfileState;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.testing.runScope.JsTestRunScope;

import java.util.List;

public abstract class AbstractJSTestRunProfileState implements NodeBaseRunProfileState {
  protected AbstractJSTestRunProfileState(List<String> testFilePatterns) {
  }

  /** The test file of the scope, or its test directory; nothing for all tests. */
  protected List<String> getTestFilePaths(JsTestRunScope scope, NodeTargetRun targetRun) {
    return switch (scope.getKind()) {
      case ALL -> List.of();
      case DIRECTORY -> List.of(targetRun.path(scope.getTestDirectoryPath()));
      default -> List.of(targetRun.path(scope.getTestFilePath()));
    };
  }
}
