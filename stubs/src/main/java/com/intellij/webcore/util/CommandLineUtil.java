// Stands in for the host IDE's API: sets up a command line's environment from the user's environment variables.
package com.intellij.webcore.util;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;

public final class CommandLineUtil {
  private CommandLineUtil() {
  }

  public static void configureShellEnvironment(GeneralCommandLine commandLine, EnvironmentVariablesData envData) {
    commandLine.setPassParentEnvironment(envData.isPassParentEnvs());
    commandLine.getEnvironment().putAll(envData.getEnvs());
  }
}
