/*
 * Resolves bundled JavaScript resources of the plugin under js/, taken from the nodeJS directory
 * in development builds and from NodeJS/resources otherwise.
 */
package com.jetbrains.nodejs.util

import com.intellij.idea.AppMode
import com.intellij.lang.javascript.psi.util.JSPluginPathManager
import java.io.IOException
import java.nio.file.Path

object NodeJsCodeLocator {
  @JvmStatic
  @Throws(IOException::class)
  fun getFileRelativeToJsDir(relativePath: String): Path {
    return JSPluginPathManager.getPluginResource(
      NodeJsCodeLocator::class.java,
      "js/$relativePath",
      if (AppMode.isRunningFromDevBuild()) "nodeJS" else "NodeJS/resources"
    )
  }
}
