// Stands in for the host IDE's API: the project's Node.js core library: the "Node.js Core Modules" library used in the project, its sources under the system folder; configuring it is printed to the console.
package com.intellij.javascript.nodejs.library.core;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.io.File;
import java.util.List;

/**
 * Reads the version of the project's in-scope Node.js core modules library and names the folder
 * for its sources.
 */
public class NodeCoreLibraryConfigurator {
  private static final String FRAMEWORK_NAME = "Node.js Core Modules";

  public NodeCoreLibraryConfigurator(Project project) {
  }

  public static NodeCoreLibraryConfigurator getInstance(Project project) {
    return project.getService(NodeCoreLibraryConfigurator.class);
  }

  public static NodeLibraryVersion getConfiguredCoreLibraryVersion(Project project) {
    VirtualFile baseDir = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
    for (ScriptingLibraryModel library : JSLibraryManager.getInstance(project).getAllLibraries()) {
      if (library.getFrameworkDescriptor() != null && FRAMEWORK_NAME.equals(library.getFrameworkDescriptor().getFrameworkName())
          && baseDir != null && JSLibraryMappings.getInstance(project).isLibraryInScopeFor(baseDir, library.getName())) {
        SemVer version = SemVer.parseFromText(library.getFrameworkDescriptor().getVersion());
        return version == null ? null : new NodeLibraryVersion(version);
      }
    }
    return null;
  }

  public static File getCoreModulesSrcDir(SemVer nodeVersion) {
    return new File(new File(new File(PathManager.getSystemPath(), "extLibs"), "nodejs-v" + nodeVersion.getParsedVersion() + "-src"), "core-modules-sources");
  }

  public void configureAndAssociateWith(NodeJsLocalInterpreter interpreter, SemVer version, List<VirtualFile> roots, Runnable onDone) {
    // This stub only prints: no library is set up or associated and onDone never runs, unlike the
    // host IDE's configurator.
    System.out.println("[Node.js core library] configuring the Node.js v" + version.getParsedVersion() + " core library of " + interpreter + " for " + roots);
  }

  public static class NodeLibraryVersion {
    private final SemVer myNodeVersion;

    public NodeLibraryVersion(SemVer nodeVersion) {
      myNodeVersion = nodeVersion;
    }

    public SemVer getNodeVersion() {
      return myNodeVersion;
    }
  }
}
