/*
 * Starts a Node.js process for a run configuration and builds the console shown for it.
 * startProcess resolves the interpreter and creates a NodeTargetRun with the expanded program
 * parameters. The launch session adds its node options, then configureCommandLine sets the script
 * path, application arguments, working directory and environment before the process starts.
 * createExecutionResult takes that handler and attaches a termination listener, a console with
 * stack-trace filters, and the session's run/debug actions. One launch session, created with this
 * state, is shared by both phases.
 */
package com.jetbrains.nodejs.run

import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.execution.util.ProgramParametersUtil
import com.intellij.execution.util.ScriptFileUtil
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter
import com.intellij.javascript.nodejs.NodeStackTraceFilter
import com.intellij.javascript.nodejs.execution.NodeBaseRunProfileState
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ThreeState
import com.intellij.util.text.nullize
import java.nio.file.Path

class NodeJsRunProfileState(
  private val environment: ExecutionEnvironment,
  private val configuration: NodeJsRunConfiguration,
) : NodeBaseRunProfileState {
  /**
   * Built once at construction by the extensions manager; startProcess and createExecutionResult
   * both use this same session.
   */
  private val launchSession: NodeJsRunConfigurationCompositeLaunchSession =
      NodeJSRunConfigurationExtensionsManager.getInstance().createLaunchSession(
          configuration, environment)

  @Throws(ExecutionException::class)
  override fun startProcess(configurator: CommandLineDebugConfigurator?): ProcessHandler {
    val interpreter = configuration.interpreterRef.resolveNotNull(environment.project)
    val targetRun: NodeTargetRun
    try {
      targetRun = NodeTargetRun(interpreter, environment.project, configurator,
          NodeTargetRun.createOptions(
              ThreeState.UNSURE,
              ProgramParametersConfigurator.expandMacrosAndParseParameters(configuration.programParameters),
              true,
              null,
              configuration as RunConfigurationBase<*>)
      )
    }
    catch (e: UnsupportedOperationException) {
      // Only the message is kept; the error reaches callers as the ExecutionException this method
      // declares.
      throw ExecutionException(e.localizedMessage)
    }
    // Node options are added to the target run before configureCommandLine appends the script and
    // its arguments.
    launchSession.addNodeOptionsTo(targetRun)
    configureCommandLine(targetRun)
    val handler = targetRun.startProcess()
    // The session receives the handler only after the process has started.
    launchSession.onProcessCreated(handler)
    return handler
  }

  private fun configureCommandLine(targetRun: NodeTargetRun) {
    val commandLineBuilder = targetRun.getCommandLineBuilder()

    // A null, empty or whitespace-only input path becomes null, so no script argument is added at
    // all.
    val mainScriptPath = (configuration.inputPath ?: "").trim().nullize()
        ?.let { getMainScriptPath(it) }
    val workingDirectory = configuration.effectiveWorkingDirectory?.let { Path.of(it) }

    // Register the content roots of the main script and working directory with the target run
    ReadAction.run<Throwable> {
      val projectFileIndex = ProjectFileIndex.getInstance(targetRun.project)

      // Returns null when the path is null, has no file in the local file system, or lies outside
      // every content root of the project.
      fun findContentRoot(path: Path?): VirtualFile? {
        return path?.let {
          LocalFileSystem.getInstance().findFileByNioFile(it)
        }?.let { file ->
          projectFileIndex.getContentRootForFile(file, false)
        }
      }

      val mainScriptContentRoot = findContentRoot(mainScriptPath)
      val workingDirectoryContentRoot = findContentRoot(workingDirectory)
      // A mismatch is only logged; both roots are still registered below.
      if (mainScriptContentRoot != workingDirectoryContentRoot) {
        LOG.info("Different content roots. main script content root: $mainScriptContentRoot, working directory content root: $workingDirectoryContentRoot")
      }

      if (mainScriptContentRoot != null) {
        targetRun.path(mainScriptContentRoot.getPath())
      }
      // A root shared with the main script is registered once. If the script has no root but the
      // working directory does, null differs from that root, so the working directory's root is
      // still registered.
      if (workingDirectoryContentRoot != null
          && mainScriptContentRoot != workingDirectoryContentRoot) {
        targetRun.path(workingDirectoryContentRoot.path)
      }
    }

    if (mainScriptPath != null) {
      // A relative path still left after getMainScriptPath is made absolute against the IDE
      // process's current directory, then mapped to its path on the target.
      commandLineBuilder.addParameter(targetRun.path(mainScriptPath.toAbsolutePath().toString()))
    }
    // Application arguments are macro-expanded and always follow the script argument.
    commandLineBuilder.addParameters(ProgramParametersConfigurator.expandMacrosAndParseParameters(configuration.applicationParameters))
    if (workingDirectory != null) {
      commandLineBuilder.setWorkingDirectory(targetRun.path(workingDirectory.toAbsolutePath().toString()))
    }
    val envData = configuration.envData
    targetRun.configureEnvironment(envData)
  }


  /**
   * Expands macros in the module's context and converts the result to a local file path. A
   * relative path is joined to the configured working directory, not the effective one. For
   * example, "app.js" with working directory "/home/p" gives "/home/p/app.js". A blank working
   * directory leaves the path relative.
   */
  private fun getMainScriptPath(mainScriptPathStr: String): Path {
    val expandedInputPath = ProgramParametersUtil.expandPathAndMacros(mainScriptPathStr, ProgramParametersUtil.getModule(
        configuration as CommonProgramRunConfigurationParameters), environment.project)
    val appFilePath = ScriptFileUtil.getLocalFilePath(expandedInputPath)
    var file = Path.of(appFilePath)
    if (!file.isAbsolute) {
      val workingDirectory = configuration.workingDirectory.nullize()
      if (workingDirectory != null) {
        file = Path.of(workingDirectory, appFilePath)
      }
    }
    return file
  }

  override fun createExecutionResult(processHandler: ProcessHandler): ExecutionResult {
    ProcessTerminatedListener.attach(processHandler)
    // The filters get the configured working directory, with blank turned into null, not the
    // effective one used for the command line.
    val console = createConsole(processHandler, configuration.workingDirectory.nullize())
    console.attachToProcess(processHandler)
    val actions = launchSession.getRunDebugActions().toTypedArray<AnAction>()
    return DefaultExecutionResult(console, processHandler, *actions)
  }

  private fun createConsole(processHandler: ProcessHandler, workingDirectory: String?): ConsoleView {
    val console = NodeCommandLineUtil.createConsole(processHandler, environment.project, false)
    // The target run is looked up from the handler, so stack-trace paths can be matched against
    // the process's target.
    console.addMessageFilter(NodeStackTraceFilter(environment.project, workingDirectory,
        NodeTargetRun.getTargetRun(processHandler)))
    console.addMessageFilter(NodeConsoleAdditionalFilter(environment.project, workingDirectory))
    return console
  }

  companion object {
    val LOG: Logger = Logger.getInstance(
        NodeJsRunProfileState::class.java)
  }
}
