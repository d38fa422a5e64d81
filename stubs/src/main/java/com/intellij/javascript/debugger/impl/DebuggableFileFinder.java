// Stands in for the host IDE's API: maps the scripts a JavaScript debugger reports to local files and back.
package com.intellij.javascript.debugger.impl;

import com.intellij.ide.browsers.Url;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.javascript.debugger.Script;

public abstract class DebuggableFileFinder {
  public abstract VirtualFile findFile(Url url, Project project);

  /** The local file of a script the VM loaded; null when it has none. */
  public VirtualFile findFile(Script script, Project project) {
    Url url = script.getUrl();
    return url == null ? null : findFile(url, project);
  }

  public abstract boolean isDebuggable(VirtualFile file);

  public abstract Url getRemoteUrl(VirtualFile file);
}
