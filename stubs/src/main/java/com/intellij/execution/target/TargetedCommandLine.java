// Stands in for the host IDE's API: a command line to run on a target.
package com.intellij.execution.target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TargetedCommandLine {
  private final String myExePath;
  private final List<String> myParameters;
  private final String myWorkingDirectory;
  private final Map<String, String> myEnvironment;

  TargetedCommandLine(String exePath, List<String> parameters, String workingDirectory, Map<String, String> environment) {
    myExePath = exePath;
    myParameters = List.copyOf(parameters);
    myWorkingDirectory = workingDirectory;
    myEnvironment = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(environment));
  }

  /** As a shell on the target would be given it: cd, environment, executable and parameters. */
  @Override
  public String toString() {
    List<String> line = new ArrayList<>();
    if (myWorkingDirectory != null) {
      line.addAll(List.of("cd", myWorkingDirectory, "&&"));
    }
    myEnvironment.forEach((name, value) -> line.add(name + "=" + value));
    line.add(myExePath);
    line.addAll(myParameters);
    return String.join(" ", line);
  }
}
