/*
 * Turns an interpreter whose connection names a web deployment server into an SSH run setup. The
 * interpreter's stored remote credentials are loaded into SSH UI data, and the SSH config built
 * from them goes to the shared SSH factory code.
 */
package com.jetbrains.nodejs.remote

import com.intellij.execution.ExecutionException
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup
import com.intellij.openapi.project.Project
import com.intellij.remote.WebDeploymentCredentialsHolder
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.ui.unified.SshUiData
import com.jetbrains.plugins.remotesdk.WebDeploymentCredentialsType

/** Runs interpreters on the SSH host of the SFTP deployment server that their connection names. */
internal class NodeWebDeploymentTargetRunSetupFactory : AbstractNodeSshTargetRunSetupFactory<WebDeploymentCredentialsHolder>() {
  /**
   * getTargetEnvironmentType and createTargetRunSetup compare this type with the interpreter's
   * connection type, so only web deployment interpreters reach this factory.
   */
  override fun credentialType(): WebDeploymentCredentialsType = WebDeploymentCredentialsType.getInstance()

  @Throws(ExecutionException::class)
  override fun createTargetRunSetup(project: Project,
                                    data: NodeJSRemoteSdkAdditionalData,
                                    options: NodeTargetRunOptions,
                                    credentials: WebDeploymentCredentialsHolder): NodeTargetRunSetup {
    // Starts from a fresh config, so only what loadFromCredentials fills in reaches the run.
    val sshUiData = SshUiData(SshConfig(true), false)
    sshUiData.loadFromCredentials(data.getRemoteCredentials(project, false))
    return createTargetRunSetupWithConfig(project, data, options, sshUiData.config)
  }
}
