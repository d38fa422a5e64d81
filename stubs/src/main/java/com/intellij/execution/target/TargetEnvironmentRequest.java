// Stands in for the host IDE's API: what is needed to get a run target's environment.
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;

public interface TargetEnvironmentRequest {
  TargetEnvironment prepareEnvironment() throws ExecutionException;
}
