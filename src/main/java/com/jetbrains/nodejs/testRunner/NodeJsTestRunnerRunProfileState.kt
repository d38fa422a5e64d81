/*
 * Builds and starts a Node.js process that runs the built-in test runner (`node --test`) for one
 * run configuration, then connects its output to an SM test console. startProcess resolves the
 * interpreter, creates a NodeTargetRun and passes it to configureCommandLine. That method sets the
 * working directory, reporter, environment, node options, an optional TypeScript loader, test-name
 * filters and the files or globs to run. The interpreter's cached Node version decides between a
 * glob and a file list, and between one joined name pattern and several. createExecutionResult
 * then attaches the console to the process handler that startProcess returned.
 */
package com.jetbrains.nodejs.testRunner

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.value.TargetValue
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView
import com.intellij.javascript.JSUltimateHelperFilesLocator
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions.Companion.shouldUsePtyForTestRunners
import com.intellij.javascript.nodejs.execution.targetRunOptions
import com.intellij.javascript.testFramework.JsTestSelector
import com.intellij.javascript.testFramework.util.JSTestNamePattern
import com.intellij.javascript.testing.JSTestRunnerUtil
import com.intellij.javascript.testing.runConfiguration.AbstractJSTestRunProfileState
import com.intellij.javascript.testing.runScope.JsTestRunScope
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.text.SemVer
import com.jetbrains.nodejs.NodeJSBundle
import com.jetbrains.nodejs.util.NodeJsCodeLocator
import java.io.IOException
import java.nio.file.Path

/**
 * Holds one configuration and its environment for a single run. The empty list goes to the base
 * profile state.
 */
class NodeJsTestRunnerRunProfileState(val configuration: NodeJsTestRunnerRunConfiguration,
                                      private val environment: ExecutionEnvironment) :
  AbstractJSTestRunProfileState(emptyList()) {
  /**
   * Scope kinds that, for TypeScript, are turned into a directory glob or file list instead of a
   * single test file. The `!!` only asserts that each enum value is non-null.
   */
  private val DIRECTORY_SCOPES = arrayOf(
    JsTestRunScopeKind.DIRECTORY,
    JsTestRunScopeKind.ALL
  ).map { it!! }

  /**
   * Matches files named test, anything below a test directory, names starting with test-, and
   * names ending in test after a character from the bracket class, at any depth.
   */
  private val BASE_TESTS_GLOB =  "**/{test,test/**/*,test-*,*[.-_]test}"

  /**
   * `{,m,c}js` expands to .js, .mjs and .cjs. For example, src/a.test.mjs matches.
   */
  private val JS_DEFAULT_GLOB = "$BASE_TESTS_GLOB.{,m,c}js"

  private val TS_DEFAULT_GLOB = "$BASE_TESTS_GLOB.ts"

  /**
   * Read once at construction; later changes to the configuration's settings object are still seen
   * through this reference.
   */
  val settings = configuration.settings
  private val project = configuration.project


  companion object {
    const val REPORTER: String = "nodejs-test-runner-intellij/nodejsTestRunnerIntellijReporter.js"

    private const val BASE_TEST_REPORTER_PATH = "base-test-reporter";

    /**
     * Passes the base reporter's target-side path to the reporter running inside the test process.
     */
    private const val BASE_TEST_REPORTER_ABSOLUTE_PATH_ENV_VARIABLE = "_JETBRAINS_BASE_TEST_REPORTER_ABSOLUTE_PATH"

    /**
     * Set to "true" only when at least one --test-name-pattern argument was added.
     */
    private const val TEST_NAME_PATTERN_FILTRATION_ENV_VARIABLE = "_JETBRAINS_TEST_NAME_PATTERN_FILTRATION";

    /**
     * Resolved again on each access rather than cached.
     */
    val baseTestReporterPath: String
      get() = JSUltimateHelperFilesLocator.resolvePathForExecution(BASE_TEST_REPORTER_PATH);

  }

  /**
   * Throws if the interpreter reference cannot be resolved. The command line must be fully built
   * before the process is started.
   */
  override fun startProcess(configurator: CommandLineDebugConfigurator?): ProcessHandler {
    val interpreter = settings.interpreterRef.resolveNotNull(project)
    val targetRun = NodeTargetRun(interpreter, project, configurator,
                                  targetRunOptions(shouldUsePtyForTestRunners(), configuration))
    configureCommandLine(targetRun)
    return targetRun.startProcess()
  }

  private fun configureCommandLine(targetRun: NodeTargetRun) {
    val commandLine = targetRun.commandLineBuilder
    val isTypeScript = settings.language == NodeJsTestRunnerLanguageSetting.TYPE_SCRIPT
    val scope = settings.scope
    // The working directory must exist in the local file system, otherwise the run fails before
    // anything is started.
    val workingDirVirtualFile = LocalFileSystem.getInstance().findFileByPath(settings.workingDir)
                                ?: throw ExecutionException(
                                  NodeJSBundle.message("rc.nodejs.error.incorrect.workingDirectory.text"))
    commandLine.workingDirectory = targetRun.path(FileUtil.toSystemDependentName(workingDirVirtualFile.path))

    // `--test-reporter` must be followed directly by its value, so these three parameters must
    // stay in this order.
    commandLine.addParameter("--test")
    commandLine.addParameter("--test-reporter")

    val reporterFileUrl = TargetValue.map(targetRun.path(getReporterFile())) { "file://$it" }
    commandLine.addParameter(reporterFileUrl)

    targetRun.envData = settings.envData
    // User node options are added before any TypeScript loader option, so the loader's options
    // come later on the node command line.
    targetRun.addNodeOptionsWithExpandedMacros(false, settings.nodeOptions)
    if (isTypeScript) {
      trySetupTs(project, targetRun, settings.typeScriptLoader, workingDirVirtualFile, scope)
    }

    targetRun.commandLineBuilder.addEnvironmentVariable(BASE_TEST_REPORTER_ABSOLUTE_PATH_ENV_VARIABLE,
                                                       targetRun.path(baseTestReporterPath))

    // Empty unless the scope is a suite or a single test.
    val patternsList = createTestNamePatternsList(
      project, scope, targetRun
    )

    patternsList.forEach {
      commandLine.addParameter("--test-name-pattern=$it")
    }
    if (patternsList.isNotEmpty()) {
      targetRun.commandLineBuilder.addEnvironmentVariable(TEST_NAME_PATTERN_FILTRATION_ENV_VARIABLE, "true")
    }

    // TypeScript directory or whole-project runs always receive TS paths or globs. Every other
    // case goes through the JavaScript branch below.
    if (isTypeScript && DIRECTORY_SCOPES.contains(scope.kind)) {
      getFilePathsForTsDirsScope(settings.workingDir, scope, targetRun).forEach {
        commandLine.addParameter(it)
      }
    }
    else {
      // Only a directory scope on Node 22 or newer is passed as a glob. All other scopes use the
      // inherited file-path lookup.
      if (shouldUseGlobForDirectoryScopeFilePath(scope, targetRun)) {
        commandLine.addParameter(getGlobPatternForDirectoryScope(scope))
      } else {
        getTestFilePaths(scope, targetRun).forEach {
          commandLine.addParameter(it)
        }
      }
    }
  }

  /**
   * For example, Node 22.3.0 with a directory scope gives true. An unknown version gives false.
   */
  private fun shouldUseGlobForDirectoryScopeFilePath(scope: JsTestRunScope, targetRun: NodeTargetRun): Boolean {
    if (scope.kind != JsTestRunScopeKind.DIRECTORY) return false
    val nodeVersion = getNodeVersion(targetRun)
    return nodeVersion != null && nodeVersion.major >= 22
  }

  /**
   * For example, working dir /p and test dir /p/src/unit give "./src/unit/" followed by the JS
   * glob.
   */
  private fun getGlobPatternForDirectoryScope(scope: JsTestRunScope): String {
    val workingDir = Path.of(settings.workingDir)
    val relativePath = workingDir.relativize(Path.of(scope.testDirectoryPath))
    return "./$relativePath/$JS_DEFAULT_GLOB"
  }

  /**
   * Does nothing when the start file or directory cannot be found, or when no preloading option
   * string is returned.
   */
  private fun trySetupTs(project: Project,
                         targetRun: NodeTargetRun,
                         typescriptLoader: NodeJsTestRunnerTypeScriptLoader,
                         workingDir: VirtualFile,
                         scope: JsTestRunScope) {
    val startFileOrDir = lookupRunningStartDirOrFile(workingDir, scope) ?: return
    tryResolveTsPreloadingSpecificModuleOption(
      project,
      targetRun,
      typescriptLoader,
      workingDir,
      startFileOrDir)?.let {
      targetRun.addNodeOptionsWithExpandedMacros(false, it)
    }
  }

  /**
   * An ALL scope returns the working directory directly. Other kinds look up their path, and the
   * result is null when it does not exist.
   */
  private fun lookupRunningStartDirOrFile(workingDir: VirtualFile, scope: JsTestRunScope): VirtualFile? =
    when (scope.kind) {
      JsTestRunScopeKind.ALL -> return workingDir
      JsTestRunScopeKind.DIRECTORY -> scope.testDirectoryPath
      else -> scope.testFilePath
    }.let { path ->
      LocalFileSystem.getInstance().findFileByPath(path)
    }

  /**
   * On Node 21 or newer, a single glob is returned: the bare TS glob for ALL, or one prefixed with
   * the relative test directory. On older versions the files are searched locally, and the result
   * is empty if either directory is missing.
   */
  private fun getFilePathsForTsDirsScope(workingDir: String, scope: JsTestRunScope,
                                         targetRun: NodeTargetRun): List<String> {
    val nodeVersion = getNodeVersion(targetRun)
    val isDirectory = scope.kind == JsTestRunScopeKind.DIRECTORY
    val isSupportParsingGlobForDirs = nodeVersion != null && nodeVersion.major >= 21
    if (isSupportParsingGlobForDirs) {
      var finalGlobPattern = TS_DEFAULT_GLOB
      if (isDirectory) {
        val workingDirPath = Path.of(workingDir)
        val relative = workingDirPath.relativize(Path.of(scope.testDirectoryPath))
        finalGlobPattern = "./$relative/$finalGlobPattern"
      }
      return listOf(finalGlobPattern)
    }
    else {
      val rootDir = LocalFileSystem.getInstance().findFileByPath(workingDir)
      val loopUpDir = if (isDirectory) LocalFileSystem.getInstance().findFileByPath(scope.testDirectoryPath) else rootDir
      if (rootDir != null && loopUpDir != null) {
        return findTestFilesByGlob(project, rootDir, TS_DEFAULT_GLOB, loopUpDir)
      }
      return emptyList()
    }
  }

  /**
   * Null when the interpreter has no cached version yet. Callers then treat the newer-Node
   * features as unavailable.
   */
  private fun getNodeVersion(targetRun: NodeTargetRun): SemVer? {
    return targetRun.interpreter.cachedVersion?.get() as SemVer?
  }

  /**
   * Patterns come from the test structure, or from the literal names as a fallback. Patterns that
   * are not a single literal are dropped, and the rest are regex-escaped and anchored. For
   * example, with names ["s","t"], Node 22+ gets "^s t$" and older versions get "^s$" and "^t$".
   */
  private fun createTestNamePatternsList(project: Project, scope: JsTestRunScope, targetRun: NodeTargetRun): List<String> {
    if (scope.kind != JsTestRunScopeKind.SUITE && scope.kind != JsTestRunScopeKind.TEST) return emptyList()

    val patterns = buildTestNamesPattern(
      project, scope.testFilePath, scope.testNames, scope.kind == JsTestRunScopeKind.TEST
    )
    ?: JSTestNamePattern.toLiteralList(scope.testNames)
    val escapedPatterns = patterns
      .mapNotNull { it.singleLiteralRange?.literal }
      .map { JSTestRunnerUtil.escapeJavaScriptRegexp(it) }
      .toMutableList()

    val nodeVersion = getNodeVersion(targetRun)
    val result = if (nodeVersion != null && nodeVersion.major >= 22) {
      listOf(escapedPatterns.joinToString(" "))
    } else {
      escapedPatterns
    }
    return result.map { "^$it$" }
  }

  /**
   * PSI is read inside a read action. The result is null if the file is missing, is not a JSFile,
   * has no detected structure, or has no element matching the selector.
   */
  private fun buildTestNamesPattern(
    project: Project,
    testFilePath: String,
    parsedTestNames: List<String>,
    isSuite: Boolean
  ): List<JSTestNamePattern>? {
    return ReadAction.compute<List<JSTestNamePattern>?, RuntimeException> {
      LocalFileSystem.getInstance().findFileByPath(testFilePath)?.let {
        val psiFile = PsiManager.getInstance(project).findFile(it)
        if (psiFile is JSFile) {
          val structure = NodeJsTestRunnerDetector.getInstance().findTestsStructure(psiFile)
          val element = structure?.findElement(JsTestSelector(parsedTestNames, isSuite))
          return@compute element?.testTreePathPatterns
        }
        return@compute null
      }
      return@compute null
    }
  }


  override fun createExecutionResult(processHandler: ProcessHandler): ExecutionResult {
    val executor = environment.executor
    val consoleProperties = configuration.createTestConsoleProperties(executor)
    val consoleView = createSmtRunnerConsoleView(consoleProperties)

    // Attaching the listener makes process termination appear in the console.
    ProcessTerminatedListener.attach(processHandler)
    consoleView.attachToProcess(processHandler)
    return DefaultExecutionResult(consoleView, processHandler)
  }

  private fun createSmtRunnerConsoleView(consoleProperties: NodeJsTestRunnerConsoleProperties): BaseTestsOutputConsoleView {
    val view = SMTestRunnerConnectionUtil.createConsole(consoleProperties.testFrameworkName, consoleProperties)
    return view
  }

  /**
   * A missing reporter file is turned into an ExecutionException, so the run fails with a readable
   * message instead of an IOException.
   */
  private fun getReporterFile(): Path {
    try {
      return NodeJsCodeLocator.getFileRelativeToJsDir(REPORTER)
    }
    catch (e: IOException) {
      throw ExecutionException(NodeJSBundle.message("rc.nodejs.test.runner.intellij_reporter_not_found.message"), e)
    }
  }

}
