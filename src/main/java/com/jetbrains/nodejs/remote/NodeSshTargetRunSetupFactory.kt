/*
 * Builds a Node target run setup for an interpreter with plain SSH credentials. No stored config
 * is looked up; a fresh SshConfig is filled from the credentials through SshUiData. The result
 * goes through the same createTargetRunSetupWithConfig path as the SSH-config factory.
 */
package com.jetbrains.nodejs.remote

import com.intellij.execution.ExecutionException
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.ui.unified.SshUiData
import com.jetbrains.plugins.remotesdk.SshCredentialsType

internal class NodeSshTargetRunSetupFactory : AbstractNodeSshTargetRunSetupFactory<RemoteCredentialsHolder>() {
  override fun credentialType(): SshCredentialsType = SshCredentialsType.getInstance()

  @Throws(ExecutionException::class)
  override fun createTargetRunSetup(project: Project,
                                    data: NodeJSRemoteSdkAdditionalData,
                                    options: NodeTargetRunOptions,
                                    credentials: RemoteCredentialsHolder): NodeTargetRunSetup {
    val sshUiData = SshUiData(SshConfig(true), false)

    // Host, port, user and auth details are copied from the credentials into the new config here,
    // so the config read on the next line reflects them.
    sshUiData.loadFromCredentials(credentials)
    val sshConfig = sshUiData.config

    return createTargetRunSetupWithConfig(project, data, options, sshConfig)
  }
}
