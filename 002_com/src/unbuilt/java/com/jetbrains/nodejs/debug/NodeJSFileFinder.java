/*
 * Maps script URLs reported by the Node.js VM to files in the IDE, and files back to URLs.
 * findFile tries three things in order: a core module by bare name, the path as a local file, then
 * ever shorter suffixes of the path under module content roots, checking web modules before the
 * others. getRemoteUrls does the reverse, giving core-module files their bare name and every other
 * file its full path. Only files in the local file system count as debuggable.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.WebModuleTypeBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.LocalFileFinder;

public class NodeJSFileFinder extends DebuggableFileFinder {
  private final NodeCoreModulesManager myNodeCoreModulesManager;

  public NodeJSFileFinder(@NotNull Project project) {
    myNodeCoreModulesManager = NodeCoreModulesManager.getInstance(project);
  }

  @Nullable
  @Override
  public VirtualFile findFile(@NotNull Url url, @NotNull Project project) {
    String path = url.getPath();
    if (isModuleName(path)) {
      // Trimming ".js" makes "net.js" and "net" resolve to the same core module.
      String moduleName = StringUtil.trimEnd(path, ".js");
      VirtualFile moduleFile = myNodeCoreModulesManager.findCoreModuleFileByName(moduleName, null);
      if (moduleFile != null) {
        return moduleFile;
      }
    }

    // local file without source-map
    VirtualFile virtualFile = LocalFileFinder.findFile(path);
    if (virtualFile != null) {
      return virtualFile;
    }

    // Separators are normalized to '/' so the suffix search below also works for Windows paths.
    String systemIndependentPath = FileUtilRt.toSystemIndependentName(path);
    int i = systemIndependentPath.indexOf('/');
    List<VirtualFile> contentRoots = new ArrayList<VirtualFile>();
    List<VirtualFile> webContentRoots = new ArrayList<VirtualFile>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      ContainerUtil.addAll(WebModuleTypeBase.isWebModule(module) ? webContentRoots : contentRoots, ModuleRootManager.getInstance(module).getContentRoots());
    }
    // Each pass drops the leading path segment. For example, "/home/u/a.js" tries "home/u/a.js",
    // then "u/a.js", then "a.js". A path with no '/' skips the loop and returns null.
    while (i != -1) {
      String relativePath = systemIndependentPath.substring(i + 1, systemIndependentPath.length());
      for (VirtualFile contentRoot : webContentRoots) {
        virtualFile = contentRoot.findFileByRelativePath(relativePath);
        if (virtualFile != null) {
          return virtualFile;
        }
      }

      for (VirtualFile contentRoot : contentRoots) {
        virtualFile = contentRoot.findFileByRelativePath(relativePath);
        if (virtualFile != null) {
          return virtualFile;
        }
      }

      i = systemIndependentPath.indexOf('/', i + 2);
    }
    return null;
  }

  public static boolean isModuleName(String path) {
    // \ - just in case
    return path.indexOf('/') == -1 && path.indexOf('\\') == -1;
  }

  @Override
  public boolean isDebuggable(@NotNull VirtualFile file, @NotNull Project project) {
    // Only files in the local file system are reported as debuggable.
    return file.isInLocalFileSystem();
  }

  @NotNull
  @Override
  public List<Url> getRemoteUrls(@NotNull VirtualFile file) {
    // for node core modules we use name as url instead of local path (for instance, net.js)
    String path = myNodeCoreModulesManager.isCoreModuleLibraryFile(file) ? file.getName() : file.getPath();
    return Collections.singletonList(Urls.newLocalFileUrl(path));
  }
}
