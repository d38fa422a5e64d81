// Stands in for the host IDE's API: finds modules as Node.js's require() does (a file, also with .js, .json or .node added, or a folder by its package.json "main" or its index.js), and node modules by name in the node_modules folders of a file's folder and those above it.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Set;

public final class NodeModuleSearchUtil {
  private static final Set<String> LOADABLE_EXTENSIONS = Set.of("js", "json", "node", "cjs", "mjs");

  private NodeModuleSearchUtil() {
  }

  /** Adds the modules named so, nearest first. */
  public static void findModulesWithName(List<CompletionModuleInfo> result, String name, VirtualFile requester, NodeSettings settings,
                                         boolean includeGlobal) {
    for (VirtualFile folder = requester; folder != null; folder = folder.getParent()) {
      VirtualFile module = folder.findFileByRelativePath("node_modules/" + name);
      if (module != null && module.isDirectory()) {
        result.add(new CompletionModuleInfo(name, module));
      }
    }
  }

  /** The module at the path relative to the folder; null when there is none. */
  public static ResolvedModuleInfo resolveModuleByExactPath(VirtualFile baseDir, String path) {
    VirtualFile main = resolveFile(baseDir.findFileByRelativePath(path), 0);
    if (main == null && !path.endsWith("/")) {
      for (String extension : new String[]{".js", ".json", ".node"}) {
        VirtualFile file = baseDir.findFileByRelativePath(path + extension);
        if (file != null && !file.isDirectory()) {
          main = file;
          break;
        }
      }
    }
    return main == null ? null : new ResolvedModuleInfo(main, ModuleType.EXACT_PATH);
  }

  private static VirtualFile resolveFile(VirtualFile file, int depth) {
    if (file == null || !file.isDirectory()) {
      return file;
    }
    VirtualFile packageJson = file.findChild(PackageJsonData.FILE_NAME);
    String main = packageJson == null ? null : PackageJsonData.getOrCreate(packageJson).getMain();
    if (main != null && depth < 3) {
      ResolvedModuleInfo info = resolveModuleByExactPath(file, main);
      if (info != null) {
        return resolveFile(info.getModuleMainFile(), depth + 1);
      }
    }
    VirtualFile index = file.findChild("index.js");
    return index != null && !index.isDirectory() ? index : null;
  }

  public static boolean canLoadFile(VirtualFile file) {
    return file != null && !file.isDirectory() && LOADABLE_EXTENSIONS.contains(file.getExtension());
  }

  /** Whether the folder has a package.json, and that file. */
  public static Pair<Boolean, VirtualFile> findMainModuleInPackage(VirtualFile dir) {
    VirtualFile packageJson = dir.findChild(PackageJsonData.FILE_NAME);
    return Pair.create(packageJson != null, packageJson);
  }

  /** The "main" of the package.json, which require() of its folder goes to. */
  public static String getRedirectPathForModule(Project project, VirtualFile packageJson) {
    return packageJson == null || packageJson.isDirectory() ? null : PackageJsonData.getOrCreate(packageJson).getMain();
  }
}
