// Stands in for the host IDE's API: the file types that a Node.js run configuration can run, one filter each.
package com.intellij.javascript.nodejs.execution

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class NodeRunConfigurationLocationFilter {
  abstract val fileTypes: Set<FileType>

  open fun accept(file: VirtualFile, project: Project): Boolean = file.fileType in fileTypes

  companion object {
    private val EP_NAME = ExtensionPointName.create<NodeRunConfigurationLocationFilter>("JavaScript.nodeRunConfigurationLocationFilter")

    @JvmStatic
    fun isAccepted(file: VirtualFile, project: Project): Boolean = EP_NAME.extensionList.any { it.accept(file, project) }
  }
}
