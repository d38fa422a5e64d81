// Stands in for the host IDE's API: maps the addresses of a debugged page's scripts and style sheets to local files and back.
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url

interface DebuggableFileFinder {
  fun findFile(url: Url, project: Project): VirtualFile? = findFile(url, project, true, null, null)

  fun findFile(url: Url, project: Project, withMappings: Boolean, sourceMap: Any?, hint: Any?): VirtualFile?

  fun getRemoteUrls(file: VirtualFile): List<Url>
}

/**
 * Finds files by the mappings of a debug configuration: a local folder served under a remote address.
 */
class RemoteDebuggingFileFinder(private val mappings: Map<String, VirtualFile>) : DebuggableFileFinder {
  override fun findFile(url: Url, project: Project, withMappings: Boolean, sourceMap: Any?, hint: Any?): VirtualFile? {
    val address = url.trimParameters().toDecodedForm()
    for ((remote, local) in mappings) {
      if (address.startsWith(remote)) {
        return local.findFileByRelativePath(address.substring(remote.length).trimStart('/'))
      }
    }
    return null
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    return mappings.mapNotNull { (remote, local) ->
      val relative = file.path.removePrefix(local.path)
      if (relative != file.path) com.intellij.util.Urls.parse(remote.trimEnd('/') + relative) else null
    }
  }
}
