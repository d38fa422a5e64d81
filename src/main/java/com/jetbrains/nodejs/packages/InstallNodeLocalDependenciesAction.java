/*
 * Runs npm install or npm update in the folder of a package.json and shows the output in a run
 * console of the project. runAndShowConsole finds the npm executable from the Node settings and
 * picks the command with guessNpmCommand. It then builds the command line through CommandLineUtil,
 * attaches a console to the process handler, registers the console as run content, and only then
 * starts the process. If npm can't be found or the process can't be created, the user gets an
 * error dialog instead of an exception.
 */
package com.jetbrains.nodejs.packages;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;
import com.jetbrains.nodejs.util.CommandLineUtil;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.List;

/**
 * Installs the dependencies of a package.json: runs npm in its folder, its output in a console.
 */
public class InstallNodeLocalDependenciesAction {
  /**
   * Each constant's getCliOption gives the word passed to npm as its first argument.
   */
  public enum NpmCommand {
    INSTALL("install"), UPDATE("update");

    private final String myCliOption;

    NpmCommand(@NotNull String cliOption) {
      myCliOption = cliOption;
    }

    @NotNull
    public String getCliOption() {
      return myCliOption;
    }
  }

  private InstallNodeLocalDependenciesAction() {
  }

  /** npm update where the dependencies were installed before (node_modules is beside the package.json), npm install where not. */
  @NotNull
  public static NpmCommand guessNpmCommand(@NotNull VirtualFile packageJson) {
    return NodeModuleUtil.findNodeModulesByPackageJson(packageJson) != null ? NpmCommand.UPDATE : NpmCommand.INSTALL;
  }

  public static void runAndShowConsole(@NotNull Project project, @NotNull VirtualFile packageJson) {
    NodeSettings settings = NodeSettingsUtil.getSettings();
    String npmPath = settings.getGuessedNpmExePath();
    // The path guessed from the settings takes precedence. Only when it is absent is the
    // executable looked up another way, and that lookup may also give null.
    File npm = npmPath != null ? new File(npmPath) : NodeSettingsUtil.guessNpmExecutableFile();
    if (npm == null) {
      Messages.showErrorDialog(project, "Cannot find npm of the Node.js interpreter " + settings.getInterpreterPath(), "Install Dependencies");
      return;
    }
    // The working directory is the package.json's folder, so npm acts on that package's
    // dependencies. The interpreter path comes from the same settings as npm.
    GeneralCommandLine commandLine = CommandLineUtil.createNpmCommandLine(new File(packageJson.getParent().getPath()), new File(settings.getInterpreterPath()), npm,
                                                                          List.of(guessNpmCommand(packageJson).getCliOption()));
    try {
      OSProcessHandler handler = CommandLineUtil.createProcessHandler(commandLine);
      ConsoleView console = TextConsoleBuilderFactory.getInstance().createBuilder(project).getConsole();
      console.attachToProcess(handler);
      RunContentDescriptor descriptor = new RunContentDescriptor(console, handler, "Install Dependencies");
      ExecutionManager.getInstance(project).getContentManager().showRunContent(DefaultRunExecutor.getRunExecutorInstance(), descriptor);
      // The process starts only after the console is attached and shown, so its output reaches the
      // console from the first line.
      handler.startNotify();
    }
    catch (ExecutionException e) {
      // Only a failure to create the process is caught here. Once npm is running, its own errors
      // appear as output in the console.
      Messages.showErrorDialog(project, e.getMessage(), "Install Dependencies");
    }
  }
}
