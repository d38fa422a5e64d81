// Stands in for the host IDE's API: the roots the Node.js core library is used in; here the project folder.
package com.intellij.javascript.nodejs.library.core;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public class NodeCoreLibraryManager {
  private final Project myProject;

  public NodeCoreLibraryManager(Project project) {
    myProject = project;
  }

  public static NodeCoreLibraryManager getInstance(Project project) {
    return project.getService(NodeCoreLibraryManager.class);
  }

  public List<VirtualFile> getAssociatedRoots() {
    VirtualFile baseDir = LocalFileSystem.getInstance().findFileByPath(myProject.getBasePath());
    return baseDir == null ? List.of() : List.of(baseDir);
  }
}
