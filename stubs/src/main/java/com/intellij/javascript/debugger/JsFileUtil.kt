// Stands in for the host IDE's API: helpers about script files.
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JsFileUtil {
  @JvmStatic
  fun isScript(fileType: FileType): Boolean = fileType === JavaScriptFileType.INSTANCE

  /** The path relative to the project folder where the file lies in it. */
  @JvmStatic
  fun getShortenedFilePath(file: VirtualFile, project: Project): String = file.path.removePrefix(project.basePath + "/")
}
