// Stands in for the host IDE's API: maps the scripts a JavaScript debugger reports to local files and back.
package com.intellij.javascript.debugger.impl;

import com.intellij.ide.browsers.Url;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class DebuggableFileFinder {
  public abstract VirtualFile findFile(Url url, Project project);

  public abstract boolean isDebuggable(VirtualFile file);

  public abstract Url getRemoteUrl(VirtualFile file);
}
