// Stands in for the host IDE's API: checks of a run configuration's Node.js interpreter.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.configurations.RuntimeConfigurationError;

public final class NodeInterpreterUtil {
  private NodeInterpreterUtil() {
  }

  public static void checkForRunConfiguration(NodeJsInterpreter interpreter) throws RuntimeConfigurationError {
    if (interpreter == null) {
      throw new RuntimeConfigurationError("Node.js interpreter is not found");
    }
  }
}
