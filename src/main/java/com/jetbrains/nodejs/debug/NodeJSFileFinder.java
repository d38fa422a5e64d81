package com.jetbrains.nodejs.debug;

import com.intellij.ide.browsers.LocalFileUrl;
import com.intellij.ide.browsers.Url;
import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.WebModuleTypeBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves paths reported by Node.js to local files: core module by bare name, then exact path,
 * then path suffixes under module content roots.
 */
public class NodeJSFileFinder extends DebuggableFileFinder {
  private final NodeCoreModulesManager nodeCoreModulesManager;

  public NodeJSFileFinder(@NotNull Project project) {
    nodeCoreModulesManager = NodeCoreModulesManager.getInstance(project);
  }

  @Nullable
  @Override
  public VirtualFile findFile(@NotNull Url url, @NotNull Project project) {
    String path = url.getPath();
    if (isModuleName(path)) {
      // remove File extension, IDEA always open core modules using the source file without ".js" extension:
      // "child_process", "util", ...
      String moduleName = StringUtil.trimEnd(path, ".js");
      // If no core module has this name, lookup continues as an ordinary path.
      VirtualFile file = nodeCoreModulesManager.findCoreModuleFileByName(moduleName, null);
      if (file != null) {
        return file;
      }
    }

    // An exact local path wins over any suffix match.
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
    if (file != null) {
      return file;
    }

    String systemIndependentPath = FileUtilRt.toSystemIndependentName(path);

    // nodejs remote debugger does not return remote path of file on open remote script event, so, we should search file using endsWith
    // path will contains some file prefix from local file system - so, we must be sure that it is EXACTLY end of path
    int index = systemIndependentPath.indexOf('/');
    // loop while not found, start is -1
    List<VirtualFile> contentRoots = new ArrayList<>();
    // Web module roots are searched before other content roots for every suffix.
    List<VirtualFile> webContentRoots = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      ContainerUtil.addAll(WebModuleTypeBase.isWebModule(module) ? webContentRoots : contentRoots, ModuleRootManager.getInstance(module).getContentRoots());
    }

    // Tries suffixes after each '/', longest first, so the most specific match wins. For example,
    // "/srv/app/lib/x.js" tries "srv/app/lib/x.js", "app/lib/x.js", "lib/x.js" and then "x.js". A
    // path without '/' skips the loop and yields null.
    while (index != -1) {
      String subPath = systemIndependentPath.substring(index + 1, systemIndependentPath.length());
      for (VirtualFile root : webContentRoots) {
        file = root.findFileByRelativePath(subPath);
        if (file != null) {
          return file;
        }
      }

      for (VirtualFile root : contentRoots) {
        file = root.findFileByRelativePath(subPath);
        if (file != null) {
          return file;
        }
      }

      // Searching from index + 2 skips a '/' directly after the current one.
      index = systemIndependentPath.indexOf('/', index + 2);
    }
    return null;
  }

  /**
   * A path with neither '/' nor '\' is treated as a core module name.
   */
  public static boolean isModuleName(String path) {
    return path.indexOf('/') == -1 && path.indexOf('\\') == -1;
  }

  @Override
  public boolean isDebuggable(@NotNull VirtualFile file) {
    return file.isInLocalFileSystem();
  }

  @NotNull
  @Override
  public Url getRemoteUrl(@NotNull VirtualFile file) {
    //noinspection ConstantConditions
    return new LocalFileUrl(nodeCoreModulesManager.isCoreModuleLibraryFile(file) ? file.getName() : file.getPath());
  }
}
