// Stands in for the host IDE's API: a matcher of relative paths by a glob, where a leading **/ also matches no folder.
package com.intellij.openapi.util

import java.nio.file.FileSystems
import java.nio.file.PathMatcher

fun getPathMatcher(glob: String): PathMatcher {
  val fileSystem = FileSystems.getDefault()
  val matchers = listOfNotNull(fileSystem.getPathMatcher("glob:$glob"),
                               if (glob.startsWith("**/")) fileSystem.getPathMatcher("glob:" + glob.removePrefix("**/")) else null)
  return PathMatcher { path -> matchers.any { it.matches(path) } }
}
