/*
 * Builds the extra usage statistics fields recorded for a Node.js run configuration. File type,
 * TypeScript loader and scratch flag are added only when the main script resolves to a virtual
 * file. The major Node version is added only when an interpreter is set and reports a version. So
 * the list holds zero, one, three or four pairs.
 */
package com.jetbrains.nodejs.run

import com.intellij.ide.scratch.ScratchUtil
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.lang.javascript.TypeScriptFileType
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.nodejs.execution.NodeRunConfigurationTypeCollectorExtension

object NodeJsRunConfigurationFus {
  @JvmStatic
  fun getAdditionalUsageData(configuration: NodeJsRunConfiguration): List<EventPair<*>> {
    val mainFile = configuration.findMainScriptVirtualFile()
    val nodeVersionMajor = configuration.interpreter?.getVersionSync()?.major

    return buildList {
      if (mainFile != null) {
        add(NodeRunConfigurationTypeCollectorExtension.FILE_TYPE with getRunFileType(mainFile))
        add(NodeRunConfigurationTypeCollectorExtension.TYPESCRIPT_LOADER with configuration.getTypeScriptLoader())
        add(NodeRunConfigurationTypeCollectorExtension.IS_SCRATCH with ScratchUtil.isScratch(mainFile))
      }
      if (nodeVersionMajor != null) {
        add(NodeRunConfigurationTypeCollectorExtension.NODE_VERSION_MAJOR with nodeVersionMajor)
      }
    }
  }

  /**
   * Matches on file type identity, so only the JavaScript and TypeScript file types map to JS and
   * TS. Every other type becomes OTHER.
   */
  private fun getRunFileType(file: VirtualFile): NodeJsRunFileType =
    when (file.fileType) {
      JavaScriptFileType.INSTANCE -> NodeJsRunFileType.JS
      TypeScriptFileType.INSTANCE -> NodeJsRunFileType.TS
      else -> NodeJsRunFileType.OTHER
    }
}
