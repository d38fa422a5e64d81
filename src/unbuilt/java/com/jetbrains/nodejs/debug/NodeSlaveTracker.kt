/*
 * Watches a master process's stderr for lines announcing a debugger port and, for each announced
 * port other than the master's own, starts a remote debug session attached to it.
 * installSlaveTracker parses the output inside a process listener. It then defers debugSlave
 * through invokeLater with any modality, so the run configuration is created and launched on the
 * application's event thread.
 */
package com.jetbrains.nodejs.debug

import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil

private const val NEW_SLAVE_PREFIX = "Debugger listening on port "

fun installSlaveTracker(project: Project, masterProcessHandler: ProcessHandler, masterDebugPort: Int, masterTabName: String) {
  masterProcessHandler.addProcessListener(object: ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<Any>) {
      // Only stderr chunks that begin with the prefix, ignoring case, go further.
      if (outputType != ProcessOutputTypes.STDERR || !event.text.startsWith(NEW_SLAVE_PREFIX, ignoreCase = true)) {
        return
      }

      // "Debugger listening on port 5859\n" yields 5859; any non-numeric remainder falls back to
      // -1.
      val newDebugPort = StringUtil.parseInt(event.text.substring(NEW_SLAVE_PREFIX.length).trimEnd('\n'), -1)
      // A port equal to the master's is skipped, so the master is not attached twice.
      if (newDebugPort != -1 && masterDebugPort != newDebugPort) {
        // create and launch new run configuration
        ApplicationManager.getApplication().invokeLater(object : Runnable {
          override fun run() {
            debugSlave(project, masterTabName, newDebugPort)
          }
        }, ModalityState.any())
      }
    }
  })
}

private fun debugSlave(project: Project, masterTabName: String, debugPort: Int) {
  val configurationFactory = NodeJsRemoteDebugConfigurationType.getInstance().defaultConfigurationFactory
  val runnerSettings = RunManager.getInstance(project).createRunConfiguration("", configurationFactory)
  val configuration = runnerSettings.configuration as NodeJsRemoteDebugConfiguration
  // The session targets the local host at the announced port, named like "app :5859".
  configuration.host = "127.0.0.1"
  configuration.port = debugPort
  configuration.name = "$masterTabName :$debugPort"
  configuration.isNodeWorkerProcess = true
  @Suppress("DEPRECATION")
  ProgramRunnerUtil.executeConfiguration(project, runnerSettings, DefaultDebugExecutor.getDebugExecutorInstance())
}
