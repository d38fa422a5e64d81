// Stands in for the host IDE's API: makes a new project's files in its folder (point: directoryProjectGenerator).
package com.intellij.platform;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface DirectoryProjectGenerator<T> {
  String getName();

  void generateProject(Project project, VirtualFile baseDir, T settings, Module module);
}
