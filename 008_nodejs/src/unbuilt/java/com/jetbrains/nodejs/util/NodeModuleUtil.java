/*
 * Decides whether a JavaScript file belongs to Node.js and how a `require` could reach it. A file
 * counts as a Node module only when its file type is JavaScript and the project's "Node.js Core
 * Modules" library applies to it. `canBeRequired` places a target file relative to a main module
 * root. A file inside that root gets an exact-path entry. A file in a package under some
 * `node_modules` directory gets a node_modules-dir entry for that package's root, which
 * `findModuleRoot` finds by walking up parent directories.
 */
package com.jetbrains.nodejs.util;

import com.intellij.javascript.nodejs.ForRequireModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModuleUtil {

  @NonNls public static final String NODE_MODULES = "node_modules";

  public static boolean isModuleFile(PsiFile file) {
    // The first check rejects PSI files that are not `JSFile`. The file-type check rejects files
    // whose type is not plain JavaScript.
    if (!(file instanceof JSFile) || file.getFileType() != JavaScriptSupportLoader.JAVASCRIPT) {
      return false;
    }

    return dependsOnNodeJSCore(file.getProject(), file.getVirtualFile());
  }

  public static boolean isModuleFile(@NotNull Project project, @NotNull VirtualFile file) {
    if (file.getFileType() != JavaScriptSupportLoader.JAVASCRIPT) {
      return false;
    }

    return dependsOnNodeJSCore(project, file);
  }

  private static boolean dependsOnNodeJSCore(@NotNull Project project, VirtualFile srcFile) {
    JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    ScriptingLibraryMappings mappings = JSLibraryMappings.getInstance(project);

    ScriptingLibraryModel libModel = libraryManager.findLibraryByFramework("Node.js Core Modules");
    if (libModel == null) return false;

    // Only the library's first source file is tested against `srcFile`. A library with no source
    // files gives false.
    Set<VirtualFile> files = libModel.getSourceFiles();
    if (files.size() > 0) {
      VirtualFile nodeFile = files.iterator().next();
      return mappings.isApplicable(nodeFile, srcFile);
    }
    return false;
  }

  @Nullable
  public static VirtualFile getProjectChildModuleByName(@NotNull Project project,
                                                       @NotNull VirtualFile moduleRoot,
                                                       @NotNull String name) {
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    // When `moduleRoot` is the project base directory and it has a `node_modules` child, the
    // result comes from that child alone, possibly null, and the index search is skipped.
    boolean projectScope = moduleRoot.equals(project.getBaseDir());
    if (projectScope) {
      VirtualFile nodeModules = moduleRoot.findChild(NODE_MODULES);
      if (nodeModules != null) {
        return nodeModules.findChild(name);
      }
    }
    List<VirtualFile> nodeModules = new ArrayList<VirtualFile>(FilenameIndex.getVirtualFilesByName(project, NODE_MODULES, scope));
    if (nodeModules.isEmpty()) {
      return null;
    }
    // Sorting by URL fixes the order in which the index results are tried, so the first match in
    // URL order wins.
    Collections.sort(nodeModules, new Comparator<VirtualFile>() {
      @Override
      public int compare(VirtualFile o1, VirtualFile o2) {
        return o1.getUrl().compareTo(o2.getUrl());
      }
    });
    for (VirtualFile root : nodeModules) {
      // A `node_modules` directory qualifies when its parent is `moduleRoot` or one of its
      // ancestors, because strict is false.
      if (VfsUtil.isAncestor(root.getParent(), moduleRoot, false)) {
        VirtualFile child = root.findChild(name);
        if (child != null) {
          return child;
        }
      }
    }
    return null;
  }

  @Nullable
  public static ForRequireModuleInfo canBeRequired(Project project, VirtualFile mainModuleRoot, VirtualFile targetFile) {
    if (!NodeModuleSearchUtil.canLoadFile(targetFile) || !isModuleFile(project, targetFile)) {
      return null;
    }
    // The test is strict, so `mainModuleRoot` itself does not count as its own descendant.
    if (VfsUtil.isAncestor(mainModuleRoot, targetFile, true)) {
      VirtualFile moduleRoot = findModuleRoot(mainModuleRoot, targetFile);
      if (moduleRoot == null) {
        // just file inside module
        Pair<Boolean, VirtualFile> info = NodeModuleSearchUtil.findMainModuleInPackage(mainModuleRoot);
        // The second element of the pair is passed as the package's main file.
        return new ForRequireModuleInfo(mainModuleRoot, targetFile, info.getSecond(), ModuleType.EXACT_PATH);
      }
      else if (moduleRoot.getParent() != null && mainModuleRoot.equals(moduleRoot.getParent().getParent())) {
        // child module inside node_modules in current module
        return addFromChildModule(targetFile, moduleRoot);
      }
    }
    else {
      // top level module not current module
      VirtualFile baseDir = project.getBaseDir();
      // The search starts at the target's parent and stops at the base directory. For base `/p`
      // and target `/p/node_modules/lodash/fp/map.js`, `fp` is skipped because its parent is
      // `lodash`. The result is `lodash`, whose parent is `node_modules`.
      VirtualFile current = targetFile.getParent();
      VirtualFile moduleRoot = findModuleRoot(baseDir, current);

      if (moduleRoot == null) {
        return null;
      }
      return addFromChildModule(targetFile, moduleRoot);
    }
    // Reached when the target is under the main root but its package's `node_modules` is not a
    // direct child of the main root, as in a nested package.
    return null;
  }

  @NotNull
  private static ForRequireModuleInfo addFromChildModule(VirtualFile targetFile, VirtualFile moduleRoot) {
    Pair<Boolean, VirtualFile> info = NodeModuleSearchUtil.findMainModuleInPackage(moduleRoot);
    ForRequireModuleInfo moduleInfo = new ForRequireModuleInfo(moduleRoot, targetFile, info.getSecond(), ModuleType.NODE_MODULES_DIR);
    return moduleInfo;
  }

  @Nullable
  private static VirtualFile findModuleRoot(VirtualFile baseDir, VirtualFile current) {
    VirtualFile moduleRoot = null;
    // Returns the innermost directory whose parent is named `node_modules`. The walk never tests
    // `baseDir` itself and returns null if it reaches `baseDir` or the filesystem root first.
    while (current != null && !baseDir.equals(current)) {
      if (current.getParent() != null && NODE_MODULES.equals(current.getParent().getName())) {
        moduleRoot = current;
        break;
      }
      current = current.getParent();
    }
    return moduleRoot;
  }

  public static VirtualFile findMainModuleRoot(Project project, VirtualFile file) {
    VirtualFile baseDir = project.getBaseDir();
    // Walks up from the file's directory and returns the first loadable directory. If none is
    // found first, it returns the base directory, or null when the base directory is not an
    // ancestor.
    VirtualFile candidate = file.isDirectory() ? file : file.getParent();
    while (candidate != null) {
      if (NodeModuleSearchUtil.canLoadDirectory(candidate)) {
        return candidate;
      }
      if (baseDir.equals(candidate)) {
        return baseDir;
      }
      candidate = candidate.getParent();
    }
    return null;
  }
}
