package com.jetbrains.nodejs.library;

import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryConfigurator;
import com.intellij.openapi.project.Project;
import com.intellij.util.text.SemVer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Node.js core modules library of a project.
 */
public class NodeJsCoreLibraryConfigurator {
  private final Project myProject;

  public NodeJsCoreLibraryConfigurator(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static NodeJsCoreLibraryConfigurator getInstance(@NotNull Project project) {
    // Returns the project's registered service instance.
    return project.getService(NodeJsCoreLibraryConfigurator.class);
  }

  /** The Node.js version of the core modules library used in the project; null when none is. */
  @Nullable
  public SemVer getConfiguredCoreLibraryVersion() {
    // The project's setting is read on every call and nothing is cached here.
    NodeCoreLibraryConfigurator.NodeLibraryVersion version = NodeCoreLibraryConfigurator.getConfiguredCoreLibraryVersion(myProject);
    return version != null ? version.getNodeVersion() : null;
  }
}
