/*
 * Controls when the "Update application" action is shown and asks ApplicationInspector to update
 * JavaScript debug processes. Both update() and actionPerformed() choose a mode by whether the
 * event carries a run profile. Without a run profile, every JavaScript debug process in the
 * project is involved. With a run profile, only the current session's process is involved, and
 * only if some registered provider supports that profile. doUpdate keeps a set of processes whose
 * update promise is still pending, and skips those processes until the promise settles.
 */
package com.jetbrains.liveEdit.actions

import com.intellij.execution.configurations.RunProfile
import com.intellij.icons.AllIcons
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.intellij.util.PlatformUtils
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.liveEdit.ApplicationInspector
import com.jetbrains.liveEdit.update.UpdateConfigurationProvider
import org.jetbrains.concurrency.Promise

class UpdateRunningApplicationAction : AnAction("Update application", null, AllIcons.Javaee.UpdateRunningApplication) {
  /**
   * Processes whose update promise is still pending. It is a concurrent set because entries are
   * removed from a promise callback, not from actionPerformed.
   */
  private val blackListedDebugProcesses: MutableSet<XDebugProcess> = ContainerUtil.newConcurrentSet()

  /**
   * Read once when the action is constructed and reused for every update() call.
   */
  private val updateConfigurationProviders = UpdateConfigurationProvider.EP_NAME.extensions

  /**
   * Only the current session is consulted, so in run-profile mode the processes of other running
   * sessions are ignored.
   */
  private fun getDebugProcess(project: Project): XDebugProcess? = XDebuggerManager.getInstance(project).currentSession?.debugProcess

  override fun update(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT)
    // Without a project, the presentation is left as it was.
    if (project == null) {
      return
    }

    val presentation = e.presentation
    val runProfile = e.getData(LangDataKeys.RUN_PROFILE)
    if (runProfile == null) {
      presentation.text = "Update Application" + if (PlatformUtils.isWebStorm()) "" else " (Live Edit)"
      // Shown and enabled only while at least one JavaScript debug process is running.
      presentation.isEnabledAndVisible = XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess::class.java).isNotEmpty()
    }
    else {
      for (updateConfigurationProvider in updateConfigurationProviders) {
        // The first provider that supports the profile decides. Enablement only checks that a
        // current session exists, not its type; actionPerformed then silently skips a
        // non-JavaScript process.
        if (updateConfigurationProvider.isSupported(runProfile)) {
          presentation.text = "Update '${runProfile.name}'"
          presentation.isVisible = true
          presentation.isEnabled = getDebugProcess(project) != null
          return
        }
      }

      // No provider supports this profile, so the action is hidden.
      presentation.isEnabledAndVisible = false
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val runProfile = e.getData(LangDataKeys.RUN_PROFILE)
    if (runProfile == null) {
      for (debugProcess in XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess::class.java)) {
        doUpdate(debugProcess)
      }
    }
    else {
      val debugProcess = getDebugProcess(project)
      // If the current process is not a JavaScript one, nothing happens.
      if (debugProcess is JavaScriptDebugProcess<*>) {
        doUpdate(debugProcess)
      }
    }
  }

  private fun doUpdate(debugProcess: JavaScriptDebugProcess<*>) {
    // Repeated invocations while an update is still pending are dropped for that process, so
    // updates never overlap.
    if (blackListedDebugProcesses.contains(debugProcess)) {
      return
    }

    val callback = ApplicationInspector.getInstance().updateApplication(debugProcess)
    // A promise that has already settled needs no guard. onProcessed fires on success and on
    // failure, so a failed update also releases the process.
    if (callback.state == Promise.State.PENDING) {
      blackListedDebugProcesses.add(debugProcess)
      callback.onProcessed { blackListedDebugProcesses.remove(debugProcess) }
    }
  }
}
