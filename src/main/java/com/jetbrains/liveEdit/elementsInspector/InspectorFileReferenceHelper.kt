package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/**
 * Ties the file an Elements view shows to the project's file the page was loaded from.
 */
internal object InspectorFileReferenceHelper {
  private val REAL_FILE_KEY = Key.create<VirtualFile>("liveEdit.inspectedPageFile")

  fun registerFile(file: VirtualFile, realFile: VirtualFile) {
    // Stored as user data on the generated file; a second call replaces the earlier link.
    REAL_FILE_KEY.set(file, realFile)
  }
}
