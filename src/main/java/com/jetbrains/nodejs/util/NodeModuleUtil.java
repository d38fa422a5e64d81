/*
 * Decides whether JavaScript files run in a Node.js context and finds the Node.js package
 * directories around a file. canBeRequired walks up from a target file with findModuleRoot to the
 * first directory sitting directly under a node_modules folder, then builds a ForRequireModuleInfo
 * carrying that package's main file. getMainModuleRoot stores the nearest ancestor holding
 * package.json in the inspection session, so later calls in the same session skip the directory
 * walk.
 */
package com.jetbrains.nodejs.util;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.javascript.nodejs.ForRequireModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.jetbrains.nodejs.library.NodeGlobalsLibraryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModuleUtil {
  @NonNls
  public static final String NODE_MODULES = "node_modules";

  /**
   * True only for a JSFile whose virtual file is covered by the mapping of the library found under
   * the "Node.js Core Modules" framework name.
   */
  public static boolean isModuleFile(PsiFile file) {
    if (!(file instanceof JSFile)) return false;
    return dependsOnNodeJSCore(file.getProject(), file.getVirtualFile());
  }

  /**
   * Requires exactly the plain JavaScript file type, so other file types return false before the
   * globals library is consulted.
   */
  public static boolean isModuleFile(@NotNull Project project, @NotNull PsiFile file) {
    if (file.getFileType() != JavaScriptSupportLoader.JAVASCRIPT) return false;
    return NodeGlobalsLibraryProvider.isAssociatedWithNodeGlobalsLibrary(file);
  }

  /**
   * The library's first source file stands in for the whole library when checking the mapping; a
   * missing library or one with no source files gives false.
   */
  private static boolean dependsOnNodeJSCore(@NotNull Project project, VirtualFile srcFile) {
    JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    ScriptingLibraryMappings mappings = JSLibraryMappings.getInstance(project);

    ScriptingLibraryModel libModel = libraryManager.findLibraryByFramework("Node.js Core Modules");
    if (libModel == null) return false;

    Set<VirtualFile> files = libModel.getSourceFiles();
    if (files.size() > 0) {
      VirtualFile nodeFile = files.iterator().next();
      return mappings.isApplicable(nodeFile, srcFile);
    }
    return false;
  }

  /**
   * When moduleRoot is the project base dir and has its own node_modules, only that folder is
   * searched and a miss returns null without the index fallback below.
   */
  @Nullable
  public static VirtualFile getProjectChildModuleByName(@NotNull Project project, @NotNull VirtualFile moduleRoot,
                                                        @NotNull String name) {
    final GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    final boolean projectScope = moduleRoot.equals(project.getBaseDir());
    if (projectScope) {
      final VirtualFile nodeModules = moduleRoot.findChild(NODE_MODULES);
      if (nodeModules != null) {
        return nodeModules.findChild(name);
      }
    }
    final List<VirtualFile> nodeModules = new ArrayList<VirtualFile>(FilenameIndex.getVirtualFilesByName(project, NODE_MODULES, scope));
    if (nodeModules.isEmpty()) {
      return null;
    }
    Collections.sort(nodeModules, new Comparator<VirtualFile>() {
      public int compare(VirtualFile o1, VirtualFile o2) {
        return o1.getUrl().compareTo(o2.getUrl());
      }
    });
    for (VirtualFile root : nodeModules) {
      // The non-strict check also accepts a node_modules folder whose parent is moduleRoot itself.
      if (VfsUtil.isAncestor(root.getParent(), moduleRoot, false)) {
        final VirtualFile child = root.findChild(name);
        if (child != null) {
          return child;
        }
      }
    }
    return null;
  }

  @Nullable
  public static ForRequireModuleInfo canBeRequired(final Project project, final VirtualFile mainModuleRoot, final PsiFile targetPsiFile) {
    final VirtualFile targetFile = targetPsiFile.getVirtualFile();
    // Null means the target cannot be loaded as a module or is not a Node.js JavaScript file.
    if (!NodeModuleSearchUtil.canLoadFile(targetFile) || ! isModuleFile(project, targetPsiFile)) return null;
    if (VfsUtil.isAncestor(mainModuleRoot, targetFile, true)) {
      VirtualFile moduleRoot = findModuleRoot(mainModuleRoot, targetFile);

      // No node_modules level between the main root and the target, so the target is addressed by
      // its path inside the main package.
      if (moduleRoot == null) {
        final Pair<Boolean, VirtualFile> info = NodeModuleSearchUtil.findMainModuleInPackage(mainModuleRoot);
        return new ForRequireModuleInfo(mainModuleRoot, targetFile, info.getSecond(), ModuleType.EXACT_PATH);
      }
      else if (moduleRoot.getParent() != null && mainModuleRoot.equals(moduleRoot.getParent().getParent())) {
        return addFromChildModule(targetFile, moduleRoot);
      }
      return null;
    }
    // A target outside the main root is usable only when it lies in some package below a
    // node_modules folder, searched upward from its directory toward the base dir.
    final VirtualFile baseDir = project.getBaseDir();

    VirtualFile current = targetFile.getParent();
    final VirtualFile moduleRoot = findModuleRoot(baseDir, current);
    if (moduleRoot == null) return null;

    return addFromChildModule(targetFile, moduleRoot);
  }

  @NotNull
  private static ForRequireModuleInfo addFromChildModule(VirtualFile targetFile, VirtualFile moduleRoot) {
    final Pair<Boolean, VirtualFile> info = NodeModuleSearchUtil.findMainModuleInPackage(moduleRoot);
    final ForRequireModuleInfo info1 = new ForRequireModuleInfo(moduleRoot, targetFile,
                                                                info.getSecond(), ModuleType.NODE_MODULES_DIR);
    return info1;
  }

  /**
   * Starts at current itself and stops before reaching baseDir; for /p/node_modules/lib/src with
   * base /p it returns /p/node_modules/lib. When baseDir is not an ancestor, the walk runs up to
   * the file system root.
   */
  @Nullable
  private static VirtualFile findModuleRoot(final VirtualFile baseDir, VirtualFile current) {
    VirtualFile moduleRoot = null;
    while (current != null && !baseDir.equals(current) ) {
      if (current.getParent() != null && NODE_MODULES.equals(current.getParent().getName())) {
        moduleRoot = current;
        break;
      }
      current = current.getParent();
    }
    return moduleRoot;
  }

  /**
   * The Ref wrapper lets a null result be cached, telling "looked up, nothing found" apart from
   * "not looked up yet".
   */
  private static final Key<Ref<VirtualFile>> ourModuleRoot = Key.create("NodeJs.Current.Module.Root");

  public static VirtualFile getMainModuleRoot(LocalInspectionToolSession session) {
    Ref<VirtualFile> ref = session.getUserData(ourModuleRoot);
    if (ref == null) {
      final PsiFile psiFile = session.getFile();
      final VirtualFile moduleRoot = findMainModuleRoot(psiFile.getProject(), psiFile.getVirtualFile());
      session.putUserData(ourModuleRoot, new Ref<VirtualFile>(moduleRoot));
      return moduleRoot;
    } else {
      return ref.get();
    }
  }

  /**
   * Returns null unless some content root contains the file, then climbs from the file (or its
   * directory) to the nearest directory with a regular package.json file.
   */
  private static VirtualFile findMainModuleRoot(final Project project, VirtualFile file) {
    final VirtualFile baseDir = project.getBaseDir();

    final VirtualFile[] contentRoots = ProjectRootManager.getInstance(project).getContentRoots();
    VirtualFile contentRoot = null;
    for (VirtualFile root : contentRoots) {
      // A root equal to the common ancestor of itself and the file is the file or one of its
      // ancestors.
      if (root.equals(VfsUtil.getCommonAncestor(root, file))) {
        contentRoot = root;
        break;
      }
    }
    if (contentRoot == null) return null;

    VirtualFile current = file.isDirectory() ? file : file.getParent();
    while (current != null) {
      VirtualFile packageJson = current.findChild("package.json");
      if (packageJson != null) {
        if (packageJson.isValid() && !packageJson.isDirectory()) return current;
      }
      // The base dir ends the climb even without package.json, so files under the base dir never
      // look above it.
      if (baseDir.equals(current)) return baseDir;
      current = current.getParent();
    }
    return null;
  }
}
