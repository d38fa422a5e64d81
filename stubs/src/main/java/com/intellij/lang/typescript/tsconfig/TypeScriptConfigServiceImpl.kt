// Stands in for the host IDE's API: finds the TypeScript configurations of a file. Plain: none are looked up here.
package com.intellij.lang.typescript.tsconfig

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class TypeScriptConfigServiceImpl {
  companion object {
    fun getNearestParentTsConfigsSequence(project: Project, file: VirtualFile, strict: Boolean): Sequence<VirtualFile> = emptySequence()
  }
}
