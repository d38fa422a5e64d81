/*
 * Vagrant variant of the remote Node run setup. It passes the Vagrant environment request to the
 * base class as the target environment. Its only change is to how the Node bin directory is made
 * available to the launched command. The constructor is internal, so only code in the same module
 * can create it.
 */
package com.jetbrains.nodejs.remote

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.util.PathMapper
import com.jetbrains.plugins.remotesdk.target.vagrant.VagrantEnvironmentRequest

class NodeVagrantRemoteTargetRunSetup internal constructor(nodeOptions: NodeTargetRunOptions,
                                                           remoteSdkAdditionalData: NodeJSRemoteSdkAdditionalData,
                                                           vagrantEnvironmentRequest: VagrantEnvironmentRequest,
                                                           pathMapper: PathMapper) :
  NodeRemoteTargetRunSetup(nodeOptions, remoteSdkAdditionalData, vagrantEnvironmentRequest, pathMapper) {
  // Sets the node bin dir directly instead of prepending it to PATH
  override fun prependNodeDirToPATH(commandLineBuilder: TargetedCommandLineBuilder, envData: EnvironmentVariablesData) {
    // The base setPathToNodeBinDir helper does the work.
    setPathToNodeBinDir(commandLineBuilder)
  }
}
