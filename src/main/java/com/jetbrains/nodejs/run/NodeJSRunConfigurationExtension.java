package com.jetbrains.nodejs.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterChangeListener;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.util.Consumer;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;

/**
 * What a plug-in adds to Node.js run configurations (registered under NodeJS.runConfigurationExtension): checks, saved options, an
 * editor, and the runtime session that runs a configuration on an interpreter the host cannot start itself.
 * {@link NodeJSRunConfigurationExtensionsManager} applies them.
 */
public abstract class NodeJSRunConfigurationExtension {
  /**
   * The manager asks extensions in the order of this list. In a launch, the first extension that
   * gives a file transfer or a session is the one used.
   */
  public static final ExtensionPointName<NodeJSRunConfigurationExtension> EP_NAME = ExtensionPointName.create("NodeJS.runConfigurationExtension");

  /**
   * Extensions that are not applicable are never asked anything else: not to read, write, check,
   * build an editor or launch.
   */
  protected abstract boolean isApplicableFor(@NotNull NodeJsRunConfiguration configuration);

  /**
   * This is asked on each launch with the runner's settings. A disabled extension neither
   * overrides the file transfer nor gives a session.
   */
  protected abstract boolean isEnabledFor(@NotNull NodeJsRunConfiguration applicableConfiguration, @Nullable RunnerSettings runnerSettings);

  /**
   * The manager ignores InvalidDataException thrown here, so bad data in one extension does not
   * stop the others from reading theirs.
   */
  protected void readExternal(@NotNull NodeJsRunConfiguration runConfiguration, @NotNull Element element) throws InvalidDataException {
  }

  protected void writeExternal(@NotNull NodeJsRunConfiguration runConfiguration, @NotNull Element element) {
  }

  /**
   * The manager calls this overload with the configuration's raw interpreter reference. By default
   * it defers to the one-argument check.
   */
  public void checkConfiguration(@NotNull NodeJsRunConfiguration configuration, String nodePath) throws RuntimeConfigurationException {
    checkConfiguration(configuration);
  }

  public void checkConfiguration(@NotNull NodeJsRunConfiguration configuration) throws RuntimeConfigurationException {
  }

  /** The editor is shown in the configuration's main page rather than a tab of its own. */
  protected boolean showEditorInMainPage(@NotNull NodeJsRunConfiguration runConfiguration) {
    return false;
  }

  /**
   * The default drops the interpreter getter and hands the registrar to the older overload. The
   * cast is unchecked because that overload is typed to NodeJsRunConfiguration.
   */
  @Nullable
  protected <P extends NodeJsRunConfiguration> SettingsEditor<P> createEditor(@NotNull P configuration,
                                                                              @NotNull Getter<NodeJsInterpreter> currentInterpreterGetter,
                                                                              Consumer<NodeJsInterpreterChangeListener> listenerRegistrar) {
    //noinspection unchecked
    return (SettingsEditor<P>)createEditor(configuration, listenerRegistrar);
  }

  @Nullable
  protected SettingsEditor<NodeJsRunConfiguration> createEditor(@NotNull NodeJsRunConfiguration configuration,
                                                               @NotNull Consumer<NodeJsInterpreterChangeListener> listenerRegistrar) {
    return null;
  }

  /** How the run reaches the files of the configuration's remote interpreter; null leaves it to another extension or the manager. */
  @Nullable
  public NodeFileTransfer overrideFileTransfer(@NotNull NodeJsRunConfiguration configuration) throws ExecutionException {
    return null;
  }

  /**
   * Asked only when the configuration's interpreter is not remote. Null lets the next enabled
   * extension try.
   */
  @Nullable
  protected NodeJSRuntimeSession createLocalRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                           @NotNull ExecutionEnvironment environment) throws ExecutionException {
    return null;
  }

  /**
   * Asked only for remote interpreters. The command line this session later receives has already
   * been mapped with the file transfer given here.
   */
  @Nullable
  protected NodeJSRuntimeSession createRemoteRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                            @NotNull ExecutionEnvironment environment,
                                                            @NotNull NodeFileTransfer fileTransfer) throws ExecutionException {
    return null;
  }

  /** A runtime session that is told the debug port (-1 when the run is not debugged) and gives the host the debugger connects to. */
  protected interface RuntimeSessionHelper extends NodeJSRuntimeSession {
    @Nullable
    String getDebugHost();

    /** The path of the main script on the interpreter's machine; null when the file transfer's path is right. */
    @Nullable
    String configureAppFilePath(File localUsualPath, String workingDirectory, NodeJSRuntimeSession executionSession);

    ProcessHandler createProcessHandler(GeneralCommandLine commandLine, int debugPort, List<Integer> openPorts) throws ExecutionException;

    @Override
    default ProcessHandler createProcessHandler(GeneralCommandLine commandLine,
                                                @Nullable CommandLineDebugConfigurator debugConfigurator,
                                                List<Integer> openPorts) throws ExecutionException {
      // The first open port is taken as the debug port, so ports [9229, 9230] give 9229. The debug
      // configurator is not passed on.
      return createProcessHandler(commandLine, openPorts.isEmpty() ? -1 : openPorts.get(0), openPorts);
    }
  }
}
