/*
 * Defines a run configuration for the Node.js built-in test runner. Everything it offers comes
 * from the current `settings` value: the interpreter, environment variables and debug port. It
 * saves `settings` to XML and loads it back through `NodeJsTestRunnerUtils`. For a run, it hands
 * itself to the profile state and the console properties. `checkConfiguration` checks the
 * interpreter, Node version, working directory and scope in turn, and reports problems as errors
 * or warnings.
 */
package com.jetbrains.nodejs.testRunner

import com.intellij.execution.Executor
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.configurations.RuntimeConfigurationWarning
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.TestRunnerBundle
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider
import com.intellij.javascript.JSRunProfileWithCompileBeforeLaunchOption
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.testFramework.PreferableRunConfiguration
import com.intellij.javascript.testFramework.util.JsTestFqn
import com.intellij.javascript.testing.JsTestConfigurationUtil
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.util.PathUtil
import com.intellij.util.text.SemVer
import com.jetbrains.nodejs.NodeJSBundle
import java.io.File
import org.jdom.Element

class NodeJsTestRunnerRunConfiguration(
  project: Project,
  factory: ConfigurationFactory,
  name: String
) : AbstractNodeTargetRunProfile(project, factory, name),
    NodeDebugRunConfiguration,
    PreferableRunConfiguration,
    JSRunProfileWithCompileBeforeLaunchOption,
    SMRunnerConsolePropertiesProvider {

  /**
   * Starts from the builder's defaults. `readExternal` replaces the whole value, so members always
   * read whatever was assigned last.
   */
  var settings: NodeJsTestRunnerRunSettings = NodeJsTestRunnerRunSettings.Builder().build()
    set(value) {
      field = value
    }

  override fun getInterpreter(): NodeJsInterpreter? {
    return settings.interpreterRef.resolve(project)
  }

  override fun createConfigurationEditor(): NodeJsTestRunnerRunConfigurationEditor {
    return NodeJsTestRunnerRunConfigurationEditor(project)
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    return NodeJsTestRunnerRunProfileState(this, environment)
  }

  override fun getConfiguredDebugPort(): Int {
    // The port is parsed from the node options text. What comes back when no port is given is
    // decided by `NodeCommandLineUtil`.
    return NodeCommandLineUtil.findDebugPort(settings.nodeOptions)
  }

  override fun createTestConsoleProperties(executor: Executor): NodeJsTestRunnerConsoleProperties {
    return NodeJsTestRunnerConsoleProperties(this, executor)
  }

  override fun getEnvData(): EnvironmentVariablesData {
    return settings.envData
  }

  override fun isPreferredOver(otherRc: RunConfiguration, sourceElement: PsiElement): Boolean {
    // This configuration never claims priority over another configuration for the same source
    // element.
    return false
  }

  override fun writeExternal(element: Element) {
    NodeJsTestRunnerUtils.writeXml(element, settings)
  }

  override fun readExternal(element: Element) {
    settings = NodeJsTestRunnerUtils.readXml(element)
  }

  /**
   * The name depends on the scope kind. A directory scope gives its last path segment plus a
   * separator inside a bundle message, e.g. "/proj/tests" gives "tests/" on Unix. A test-file
   * scope gives the file name. Suite and test scopes give the presentable test name. Any other
   * kind gives the all-tests text.
   */
  override fun suggestedName(): String {
    val scope = settings.scope
    if (scope.kind == JsTestRunScopeKind.DIRECTORY) {
      return JavaScriptBundle.message(
        "rc.testDirectory.presentable.name",
        PathUtil.getFileName(scope.testDirectoryPath) + File.separator
      )
    }
    else if (scope.kind == JsTestRunScopeKind.TEST_FILE) {
      return PathUtil.getFileName(scope.testFilePath)
    }
    return if ((scope.kind == JsTestRunScopeKind.SUITE || scope.kind == JsTestRunScopeKind.TEST)) {
      JsTestFqn.getPresentableName(scope.testNames)
    }
    else TestRunnerBundle.message("all.tests.scope.presentable.text")
  }

  /**
   * The first check that throws stops the rest, so an interpreter or version error hides the later
   * path and scope problems.
   */
  override fun checkConfiguration() {
    val nodeRef = settings.interpreterRef.resolve(project)
    NodeInterpreterUtil.checkForRunConfiguration(nodeRef)
    // requests version detection; the check below uses whatever version is already cached
    nodeRef?.fetchVersion { }
    // This is null if no version has been cached yet. In that case both version checks below pass
    // without complaint.
    val nodeJsVersion = nodeRef?.cachedVersion?.get()
    checkNodeJsTestRunnerAvailableForNodeVersion(nodeJsVersion)
    JsTestConfigurationUtil.validatePath(true, "working directory", settings.workingDir)
    settings.scope.validateForRunConfiguration(false)

    checkNodeJsTestRunnerFiltrationIssues(nodeJsVersion)
  }

  private fun checkNodeJsTestRunnerAvailableForNodeVersion(nodeJsVersion: SemVer?) {
    // Node versions below 18.0.0 (e.g. 16.20.0) are errors. An unknown version passes.
    if (nodeJsVersion != null && !nodeJsVersion.isGreaterOrEqualThan(18, 0, 0)) {
      throw RuntimeConfigurationError(NodeJSBundle.message("rc.nodejs.test.runner.node_js_version_does_not_support_test_runner"))
    }
  }

  private fun checkNodeJsTestRunnerFiltrationIssues(nodeJsVersion: SemVer?) {
    if (nodeJsVersion == null) return
    // Only runs that filter by suite or test names get version warnings. Directory, file and
    // all-tests scopes return here.
    if (settings.scope.kind != JsTestRunScopeKind.TEST && settings.scope.kind != JsTestRunScopeKind.SUITE) return

    // Warnings are chosen by version. Below 19.0.0 support is experimental. From 19.0.0 up to but
    // not including 20.4.0, nested tests are unsupported.
    if (!nodeJsVersion.isGreaterOrEqualThan(19, 0, 0)) {
      throw RuntimeConfigurationWarning(NodeJSBundle.message("rc.nodejs.test.runner.node_js_version_has_experimental_support"))
    }
    if (!nodeJsVersion.isGreaterOrEqualThan(20, 4, 0)) {
      throw RuntimeConfigurationWarning(NodeJSBundle.message("rc.nodejs.test.runner.node_js_version_does_not_support_nested_tests_execution"))
    }
    // Every known version from 20.4.0 up (e.g. 22.1.0) reaches this line. A suite or test scope
    // therefore always ends with a warning.
    throw RuntimeConfigurationWarning(NodeJSBundle.message("rc.nodejs.test.runner.node_js_version_does_not_support_correct_tests_filtration"))
  }
}
