package com.jetbrains.nodejs.remote

import com.intellij.execution.ExecutionException
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup
import com.intellij.openapi.project.Project
import com.intellij.remote.WebDeploymentCredentialsHolder
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.plugins.remotesdk.WebDeploymentCredentialsType

/** Runs interpreters on the SSH host of the SFTP deployment server that their connection names. */
internal class NodeWebDeploymentTargetRunSetupFactory : AbstractNodeSshTargetRunSetupFactory<WebDeploymentCredentialsHolder>() {
  override fun credentialType(): WebDeploymentCredentialsType = WebDeploymentCredentialsType.getInstance()

  @Throws(ExecutionException::class)
  override fun createTargetRunSetup(project: Project,
                                    data: NodeJSRemoteSdkAdditionalData,
                                    options: NodeTargetRunOptions,
                                    credentials: WebDeploymentCredentialsHolder): NodeTargetRunSetup {
    val server = data.getRemoteCredentials(project, false)
    val config = SshConfig(true)
    config.host = server.host
    config.port = server.port
    config.username = server.userName
    return createTargetRunSetupWithConfig(project, data, options, config)
  }
}
