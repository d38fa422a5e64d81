/*
 * Launches a Node.js process for a NodeJsRunConfiguration and builds the console shown for it.
 * startProcess resolves the interpreter, wraps it in a NodeTargetRun and fills in the command line
 * with configureCommandLine. The launch session then adds its own options and is told about the
 * new handler. createExecutionResult later attaches a console with Node stack trace filters to
 * that handler, together with the session's run and debug actions. One launch session is created
 * per state and shared by both steps.
 */
package com.jetbrains.nodejs.run

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.ide.scratch.ScratchUtil
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter
import com.intellij.javascript.nodejs.NodeStackTraceFilter
import com.intellij.javascript.nodejs.execution.NodeBaseRunProfileState
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.execution.targetRunOptions
import com.intellij.javascript.nodejs.execution.runConfiguration.NodeRunConfigurationExtensionsManager
import com.intellij.javascript.nodejs.reference.NodePathManager
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.nullize
import java.nio.file.Path

internal class NodeJsRunProfileState(private val environment: ExecutionEnvironment,
                                     private val configuration: NodeJsRunConfiguration
) : NodeBaseRunProfileState {

  /**
   * Created once at construction, so startProcess and createExecutionResult work with the same
   * session.
   */
  private val launchSession = NodeRunConfigurationExtensionsManager.getInstance().createLaunchSession(configuration, environment)

  @Throws(ExecutionException::class)
  override fun startProcess(configurator: CommandLineDebugConfigurator?): ProcessHandler {
    val interpreter = configuration.getInterpreterRef().resolveNotNull(environment.project)
    // An UnsupportedOperationException from building the target run is rethrown as an
    // ExecutionException, so callers see a normal launch failure.
    val targetRun = try {
      NodeTargetRun(interpreter,
                              environment.project,
                              configurator,
                              targetRunOptions(null, configuration))
    }
    catch (e: UnsupportedOperationException) {
      throw ExecutionException(e.localizedMessage)
    }
    // The configuration's own options and parameters go in first; the launch session adds its node
    // options only after that, just before the process starts.
    configureCommandLine(targetRun)
    launchSession.addNodeOptionsTo(targetRun)
    val handler = targetRun.startProcess()
    // The session is told about the handler only once the process has been started.
    launchSession.onProcessCreated(handler)
    return handler
  }

  private fun configureCommandLine(targetRun: NodeTargetRun) {
    val commandLineBuilder = targetRun.commandLineBuilder
    // A null node options value is treated as an empty string.
    val nodeOptions = configuration.getNodeOptions() ?: ""
    targetRun.addNodeOptionsWithExpandedMacros(false, nodeOptions)
    // TypeScript loader options are added only when the configuration returns some for this
    // interpreter.
    configuration.getTypeScriptLoaderOptions(targetRun.interpreter)?.let { targetRun.addNodeOptionsWithExpandedMacros(false, it) }
    val mainScriptPath = configuration.findMainScriptPath()
    val workingDirectory = configuration.getWorkingDirectory()
    val workingDirectory1 = if (workingDirectory != null) Path.of(workingDirectory) else null

    // The ProjectFileIndex lookups for both content roots run inside one read action.
    runReadAction {
      val projectFileIndex = ProjectFileIndex.getInstance(targetRun.project)
      val mainScriptContentRoot = findContentRoot(mainScriptPath, projectFileIndex)
      val workingDirectoryContentRoot = findContentRoot(workingDirectory1, projectFileIndex)
      // A main script and a working directory under different content roots is only logged; the
      // launch goes on.
      if (mainScriptContentRoot != workingDirectoryContentRoot) {
        LOG.info("Different content roots. main script content root: $mainScriptContentRoot, working directory content root: $workingDirectoryContentRoot")
      }
      // Each distinct content root goes through targetRun.path once; when both lookups give the
      // same root, only the main script's root is passed.
      if (mainScriptContentRoot != null) {
        targetRun.path(mainScriptContentRoot.getPath())
      }
      if (workingDirectoryContentRoot != null && mainScriptContentRoot != workingDirectoryContentRoot) {
        targetRun.path(workingDirectoryContentRoot.getPath())
      }
    }
    if (mainScriptPath != null) {
      // The main script path is made absolute and passed through targetRun.path before it is
      // added, so it comes ahead of the program parameters.
      commandLineBuilder.addParameter(targetRun.path(mainScriptPath.toAbsolutePath().toString()))
    }
    // Macros in the application parameters are expanded and the string is split into separate
    // arguments.
    val list = ProgramParametersConfigurator.expandMacrosAndParseParameters(configuration.applicationParameters)
    commandLineBuilder.addParameters(list)
    if (workingDirectory1 != null) {
      commandLineBuilder.setWorkingDirectory(targetRun.path(workingDirectory1.toAbsolutePath().toString()))
    }
    targetRun.envData = buildEnvironment(mainScriptPath)
  }

  /**
   * Returns null when the path is null, has no virtual file, or lies under no content root of the
   * project.
   */
  private fun findContentRoot(path: Path?, projectFileIndex: ProjectFileIndex): VirtualFile? {
    val virtualFile = path?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
    return virtualFile?.let { projectFileIndex.getContentRootForFile(it, false) }
  }

  /**
   * For a scratch main script, the node_modules directory under the guessed project directory is
   * prepended via NodePathManager. Otherwise, or when no such directory is found, the configured
   * environment is returned unchanged.
   */
  private fun buildEnvironment(mainScriptPath: Path?): EnvironmentVariablesData {
    return runReadAction {
      val envData = configuration.envData
      val file = mainScriptPath?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
      if (ScratchUtil.isScratch(file)) {
        val project = configuration.project
        val file2 = ProjectUtil.guessProjectDir(project)
        val nodeModules = file2?.let { NodeModuleUtil.findChildNodeModulesDir(it) }
        if (nodeModules != null) {
          return@runReadAction NodePathManager.prependPath(envData, FileUtil.toSystemDependentName(nodeModules.path))
        }
      }
      envData
    }
  }

  override fun createExecutionResult(processHandler: ProcessHandler): ExecutionResult {
    ProcessTerminatedListener.attach(processHandler)
    // nullize turns an empty working directory string into null before it reaches the console
    // filters.
    val console: ConsoleView = createConsole(processHandler, configuration.getWorkingDirectory().nullize())
    console.attachToProcess(processHandler)
    // The launch session's run and debug actions are added next to the console.
    return DefaultExecutionResult(console, processHandler, *launchSession.getRunDebugActions().toTypedArray())
  }

  private fun createConsole(processHandler: ProcessHandler, workingDirectory: String?): ConsoleView {
    val console = NodeCommandLineUtil.createConsole(processHandler, environment.project, false)
    // The stack trace filter gets the target run that belongs to this handler.
    console.addMessageFilter(NodeStackTraceFilter(environment.project, workingDirectory, NodeTargetRun.getTargetRun(processHandler)))
    console.addMessageFilter(NodeConsoleAdditionalFilter(environment.project, workingDirectory))
    return console
  }

  companion object {
    val LOG = logger<NodeJsRunProfileState>()
  }
}
