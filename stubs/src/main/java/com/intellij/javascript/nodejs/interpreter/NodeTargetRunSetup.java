// Stands in for the host IDE's API: how a Node.js run reaches its target: the target's environment request and the path mapper that
// turns local paths into the target's.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetedCommandLineBuilder;
import com.intellij.util.PathMapper;

public abstract class NodeTargetRunSetup {
  private final TargetEnvironmentRequest myRequest;
  private final PathMapper myPathMapper;

  protected NodeTargetRunSetup(TargetEnvironmentRequest request, PathMapper pathMapper) {
    myRequest = request;
    myPathMapper = pathMapper;
  }

  public TargetEnvironmentRequest getTargetEnvironmentRequest() {
    return myRequest;
  }

  public PathMapper getPathMapper() {
    return myPathMapper;
  }

  /** Completes a command line for the target before it runs there: the node executable and what the target's node needs. */
  public abstract void configureCommandLine(TargetedCommandLineBuilder builder, EnvironmentVariablesData envData);
}
