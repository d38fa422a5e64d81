/*
 * Sets up a run on a remote interpreter's machine. configureCommandLine makes the interpreter path
 * the executable and, when that path has a folder part, puts that folder in PATH through
 * prependNodeDirToPATH. Subclasses may override that method, or call setPathToNodeBinDir to make
 * PATH just node's folder.
 */
package com.jetbrains.nodejs.remote

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup
import com.intellij.util.PathMapper
import com.intellij.util.PathUtil

/**
 * A run on a remote interpreter's machine: the interpreter's node runs the command line, with node's folder put before the PATH the
 * run gives (or the machine's own).
 */
open class NodeRemoteTargetRunSetup(nodeOptions: NodeTargetRunOptions,
                                    private val remoteSdkAdditionalData: NodeJSRemoteSdkAdditionalData,
                                    request: TargetEnvironmentRequest,
                                    pathMapper: PathMapper) : NodeTargetRunSetup(request, pathMapper) {
  /**
   * Read from the interpreter path on every use, so it follows any change to the interpreter data.
   */
  private val nodeBinDir: String
    get() = PathUtil.getParentPath(remoteSdkAdditionalData.interpreterPath)

  override fun configureCommandLine(builder: TargetedCommandLineBuilder, envData: EnvironmentVariablesData) {
    builder.setExePath(remoteSdkAdditionalData.interpreterPath)
    // An empty folder would give PATH a bare leading ':', so in that case PATH is left as the run
    // gives it.
    if (nodeBinDir.isNotEmpty()) {
      prependNodeDirToPATH(builder, envData)
    }
  }

  open fun prependNodeDirToPATH(commandLineBuilder: TargetedCommandLineBuilder, envData: EnvironmentVariablesData) {
    // For example, interpreter /opt/node/bin/node and no PATH among the run's variables give
    // /opt/node/bin:$PATH.
    commandLineBuilder.addEnvironmentVariable("PATH", nodeBinDir + ":" + (envData.envs["PATH"] ?: "\$PATH"))
  }

  protected fun setPathToNodeBinDir(commandLineBuilder: TargetedCommandLineBuilder) {
    commandLineBuilder.addEnvironmentVariable("PATH", nodeBinDir)
  }
}
