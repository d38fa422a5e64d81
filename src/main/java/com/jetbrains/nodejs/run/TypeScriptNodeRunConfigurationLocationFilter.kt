/*
 * Limits Node run configuration locations to TypeScript files. A file must first pass the base
 * filter's checks, and TypeScript definition files are then rejected even when the base filter
 * accepts them.
 */
package com.jetbrains.nodejs.run

import com.intellij.javascript.nodejs.execution.NodeRunConfigurationLocationFilter
import com.intellij.lang.javascript.TypeScriptFileType
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class TypeScriptNodeRunConfigurationLocationFilter : NodeRunConfigurationLocationFilter() {

  override val fileTypes: Set<FileType> = setOf(TypeScriptFileType.INSTANCE)

  override fun accept(file: VirtualFile, project: Project): Boolean {
    // Anything the base filter rejects stays rejected; this override can only narrow what is
    // accepted.
    if (!super.accept(file, project)) {
      return false
    }
    if (TypeScriptUtil.isDefinitionFile(file)) {
      return false
    }
    return true
  }
}
