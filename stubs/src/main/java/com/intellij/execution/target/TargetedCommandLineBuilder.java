// Stands in for the host IDE's API: the executable, parameters, working directory and environment of a command line for a run target.
package com.intellij.execution.target;

import com.intellij.execution.target.value.TargetValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the value at once, where the platform's builder keeps the TargetValue and resolves it only
 * when the command line is collected.
 */
public class TargetedCommandLineBuilder {
  private String myExePath;
  private final List<String> myParameters = new ArrayList<>();
  private String myWorkingDirectory;
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();

  public void setExePath(String exePath) {
    myExePath = exePath;
  }

  public void addParameter(String parameter) {
    myParameters.add(parameter);
  }

  public void addParameter(TargetValue<String> parameter) {
    myParameters.add(parameter.getTargetValue());
  }

  public void addEnvironmentVariable(String name, String value) {
    myEnvironment.put(name, value);
  }

  public Map<String, String> getEnvironment() {
    return myEnvironment;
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

  public TargetedCommandLine build() {
    return new TargetedCommandLine(myExePath, myParameters, myWorkingDirectory, myEnvironment);
  }
}
