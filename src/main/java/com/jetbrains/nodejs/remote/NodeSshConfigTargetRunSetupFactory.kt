/*
 * Builds a Node target run setup for an interpreter whose credentials point to a named SSH config.
 * The config id held in the credentials is resolved through the project's SshConfigManager. The
 * resolved config then goes to the base class's shared createTargetRunSetupWithConfig.
 * credentialType ties this factory to SSH-config credentials.
 */
package com.jetbrains.nodejs.remote

import com.intellij.execution.ExecutionException
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup
import com.intellij.openapi.project.Project
import com.intellij.remote.SshConfigCredentialsHolder
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.nodejs.NodeJSBundle
import com.jetbrains.plugins.remotesdk.SshConfigCredentialsType

internal class NodeSshConfigTargetRunSetupFactory : AbstractNodeSshTargetRunSetupFactory<SshConfigCredentialsHolder>() {
  override fun credentialType(): SshConfigCredentialsType = SshConfigCredentialsType.getInstance()

  @Throws(ExecutionException::class)
  override fun createTargetRunSetup(project: Project,
                                    data: NodeJSRemoteSdkAdditionalData,
                                    options: NodeTargetRunOptions,
                                    credentials: SshConfigCredentialsHolder): NodeTargetRunSetup {
    val configManager: SshConfigManager = SshConfigManager.getInstance(project)
    val config = configManager.findConfig(credentials.sshId)
    // An id with no matching config, for example one whose config was removed, fails the run with
    // an ExecutionException that names the id rather than going on without a config.
    if (config == null) {
      throw ExecutionException(NodeJSBundle.message("remote.ssh.cannot.find.ssh.config.error.message", credentials.sshId))
    }

    return createTargetRunSetupWithConfig(project, data, options, config)
  }
}
