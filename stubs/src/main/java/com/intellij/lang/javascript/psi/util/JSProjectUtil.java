// Stands in for the host IDE's API: project helpers of the JavaScript plug-in.
package com.intellij.lang.javascript.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

public final class JSProjectUtil {
  private JSProjectUtil() {
  }

  /** The file of that name in the folder of the file (or the folder itself) or in a folder above it, up to its content root. */
  public static VirtualFile findFileUpToContentRoot(Project project, VirtualFile file, String name) {
    VirtualFile root = ProjectFileIndex.getInstance(project).getContentRootForFile(file);
    for (VirtualFile folder = file.isDirectory() ? file : file.getParent(); folder != null; folder = folder.getParent()) {
      VirtualFile found = folder.findChild(name);
      if (found != null) {
        return found;
      }
      if (folder.equals(root)) {
        break;
      }
    }
    return null;
  }
}
