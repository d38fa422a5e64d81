/*
 * Base for factories that run Node.js on an SSH target. Each one reports the SSH target type, and
 * subclasses turn a resolved SSH configuration into a run setup through
 * createTargetRunSetupWithConfig.
 */
package com.jetbrains.nodejs.remote

import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup
import com.intellij.openapi.project.Project
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.target.SshTargetEnvironmentRequest
import com.intellij.ssh.target.SshTargetType

/** Runs interpreters on the SSH host that their connection leads to, with the interpreter's path mappings. */
abstract class AbstractNodeSshTargetRunSetupFactory<T> : NodeRemoteTargetRunSetupFactory<T> {
  override fun targetEnvironmentType(): TargetEnvironmentType<*> = SshTargetType.INSTANCE

  /**
   * Combines the run options and interpreter data with an SSH environment request built from
   * config, plus the path mapper found for this project and interpreter.
   */
  protected fun createTargetRunSetupWithConfig(project: Project,
                                               data: NodeJSRemoteSdkAdditionalData,
                                               options: NodeTargetRunOptions,
                                               config: SshConfig): NodeTargetRunSetup =
    NodeRemoteTargetRunSetup(options, data, SshTargetEnvironmentRequest(config), findPathMapper(project, data))
}
