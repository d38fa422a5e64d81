package com.jetbrains.nodejs.testRunner

import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.project.Project
import icons.NodeJSIcons

/** The run configuration type of node's own test runner (node --test); it is its own single factory. */
class NodeJsTestRunnerRunConfigurationType :
  SimpleConfigurationType(ID, "Node.js Test Runner", "Runs tests with node's own test runner (node --test)", NodeJSIcons.Nodejs_16) {

  /**
   * Every new configuration of this type starts from this template and its name.
   */
  override fun createTemplateConfiguration(project: Project): RunConfiguration =
    NodeJsTestRunnerRunConfiguration(project, this, "Node.js Test Runner")

  companion object {
    /** Kept with saved configurations; changing it detaches them. */
    const val ID: String = "NodeJsTestRunner"

    // This looks up the instance the platform registered, so all callers share that single
    // instance.
    @JvmStatic
    fun getInstance(): NodeJsTestRunnerRunConfigurationType =
      ConfigurationTypeUtil.findConfigurationType(NodeJsTestRunnerRunConfigurationType::class.java)
  }
}
