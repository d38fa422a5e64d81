package com.jetbrains.nodejs;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.nodejs.library.NodeCoreModulesManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the modules that require() by name reaches from a file: the core modules (through the core modules library
 * that applies to the file) and the packages in node_modules of the file's folder and the folders above it.
 */
public class NodeModuleManager {
  private final Project myProject;

  public NodeModuleManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static NodeModuleManager getInstance(@NotNull Project project) {
    // One instance per project, held as a project service.
    return project.getService(NodeModuleManager.class);
  }

  /**
   * The module of the name as require() in the file finds it: a core module first, then the nearest package (or file)
   * of that name in node_modules; null when there is none.
   */
  @Nullable
  public ResolvedModuleInfo resolveModule(@NotNull String moduleName, @Nullable VirtualFile requester) {
    if (NodeCoreModulesManager.isCoreModuleName(moduleName)) {
      // A core module name never falls through to node_modules. If the core library has no file
      // for it, the result is null.
      VirtualFile coreModule = NodeCoreModulesManager.getInstance(myProject).findCoreModuleFileByName(moduleName, requester);
      return coreModule != null ? new ResolvedModuleInfo(coreModule, ModuleType.CORE_MODULE) : null;
    }
    // Walks from the requester's folder up to the file system root. A null requester finds nothing
    // beyond core modules.
    for (VirtualFile dir = requester != null ? requester.getParent() : null; dir != null; dir = dir.getParent()) {
      VirtualFile nodeModules = NodeModuleUtil.findChildNodeModulesDir(dir);
      ResolvedModuleInfo info = nodeModules != null ? NodeModuleSearchUtil.resolveModuleByExactPath(nodeModules, moduleName) : null;
      if (info != null) {
        // Only the package's main file is kept, typed as a node_modules module.
        return new ResolvedModuleInfo(info.getModuleMainFile(), ModuleType.NODE_MODULES_DIR);
      }
    }
    return null;
  }

  /**
   * The modules that require() in the file can name: the core modules, then the packages of the node_modules folders
   * from the file's folder up (a nearer package hides one of the same name further up).
   */
  @NotNull
  public Collection<CompletionModuleInfo> collectVisibleNodeModules(@Nullable VirtualFile requester) {
    // Keyed by name in insertion order: core modules first, then packages nearest the requester.
    // putIfAbsent keeps the first entry for a name, so a package never replaces a core module or a
    // nearer package.
    Map<String, CompletionModuleInfo> modules = new LinkedHashMap<>();
    for (String name : NodeCoreModulesManager.getInstance(myProject).listCoreModuleNames()) {
      modules.put(name, new CompletionModuleInfo(name, ModuleType.CORE_MODULE, null));
    }
    for (VirtualFile dir = requester != null ? requester.getParent() : null; dir != null; dir = dir.getParent()) {
      VirtualFile nodeModules = NodeModuleUtil.findChildNodeModulesDir(dir);
      for (VirtualFile child : nodeModules != null ? nodeModules.getChildren() : VirtualFile.EMPTY_ARRAY) {
        // a scope folder (@scope) holds its packages, named @scope/name
        VirtualFile[] packages = child.getName().startsWith("@") ? child.getChildren() : new VirtualFile[]{child};
        // Entries starting with a dot, e.g. .bin, are not packages and are skipped.
        for (VirtualFile packageDir : child.getName().startsWith(".") ? VirtualFile.EMPTY_ARRAY : packages) {
          // A package inside a scope folder gets the scope prefix, e.g. @types holding node gives
          // @types/node.
          String name = packageDir == child ? child.getName() : child.getName() + "/" + packageDir.getName();
          modules.putIfAbsent(name, new CompletionModuleInfo(name, ModuleType.NODE_MODULES_DIR, packageDir));
        }
      }
    }
    return modules.values();
  }
}
