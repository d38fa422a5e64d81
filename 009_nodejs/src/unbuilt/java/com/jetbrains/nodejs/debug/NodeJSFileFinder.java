/*
 * Maps script names that Node reports to IDE files and back. A name with no slash or backslash is
 * looked up as a native module. Any other name is looked up as a path on the local file system. In
 * the other direction, a file under the configured Node path is sent as its bare name, and any
 * other file is sent as its absolute path.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.nodejs.NodeJSReferenceContributor;
import com.jetbrains.nodejs.NodeJSSupportSettings;

import org.jetbrains.annotations.NotNull;

public class NodeJSFileFinder extends DebuggableFileFinder {
  private final Project myProject;

  public NodeJSFileFinder(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public VirtualFile findFile(@NotNull String originalPath, Project project) {
    // For example "events" has no separator and goes to the native module lookup, while
    // "/home/app/a.js" goes to the local file system.
    if (originalPath.indexOf('/') == -1 && originalPath.indexOf('\\') == -1) {
      return NodeJSReferenceContributor.findNativeJSModuleByName(originalPath, project);
    }
    LocalFileSystem lfs = LocalFileSystem.getInstance();
    return lfs.findFileByPath(originalPath);
  }

  @Override
  public boolean isDebuggable(@NotNull VirtualFile file) {
    // Files from any other file system, such as archives, are reported as not debuggable.
    return file.getFileSystem() instanceof LocalFileSystem;
  }

  @NotNull
  @Override
  public String getRemoteUrl(@NotNull VirtualFile file) {
    String absPath = file.getPath();
    String nodepath = NodeJSSupportSettings.getInstance(myProject).getNodePath();
    // Example: with a Node path of "/opt/node", "/opt/node/lib/fs.js" becomes "fs.js". That name
    // has no separator, so findFile sends it back through the native module lookup. An empty Node
    // path setting always yields the absolute path.
    if (!StringUtil.isEmpty(nodepath) && FileUtil.startsWith(absPath, nodepath)) {
      String localFileName = file.getName();
      return localFileName;
    }
    return absPath;
  }
}
