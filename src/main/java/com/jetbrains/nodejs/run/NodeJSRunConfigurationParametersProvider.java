package com.jetbrains.nodejs.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds to the command line of a Node.js run, from the parameters that the run configuration keeps under the
 * provider's class; a provider may put another program in place of node.
 */
public interface NodeJSRunConfigurationParametersProvider {
  /**
   * Providers are registered under NodeJS.runConfigurationParametersProvider.
   */
  ExtensionPointName<NodeJSRunConfigurationParametersProvider> EP_NAME =
    ExtensionPointName.create("NodeJS.runConfigurationParametersProvider");

  /**
   * The command line is changed in place. The parameters may be null.
   */
  void processCommandLine(@NotNull GeneralCommandLine commandLine, @Nullable Object parameters) throws ExecutionException;

  /** Whether the provider runs another program in place of node, so that the node options are left out. */
  boolean changeExecutableCommand(@Nullable Object parameters);
}
