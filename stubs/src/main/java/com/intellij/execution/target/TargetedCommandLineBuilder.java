// Stands in for the host IDE's API: the parameters and working directory of a command line for a run target.
package com.intellij.execution.target;

import java.util.ArrayList;
import java.util.List;

public class TargetedCommandLineBuilder {
  private final List<String> myParameters = new ArrayList<>();
  private String myWorkingDirectory;

  public void addParameter(String parameter) {
    myParameters.add(parameter);
  }

  public void addParameters(List<String> parameters) {
    myParameters.addAll(parameters);
  }

  public List<String> getParameters() {
    return myParameters;
  }

  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void setWorkingDirectory(String workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }
}
