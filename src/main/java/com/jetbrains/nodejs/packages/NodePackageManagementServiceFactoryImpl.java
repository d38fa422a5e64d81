package com.jetbrains.nodejs.packages;

import com.intellij.openapi.project.Project;
import com.intellij.webcore.packaging.PackageManagementServiceEx;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the npm package management service of a project and node interpreter, for callers outside the packages panel
 * (e.g. the quick fix that installs a required module).
 */
public class NodePackageManagementServiceFactoryImpl {
  /**
   * A single shared instance. It holds no state and keeps no services.
   */
  private static final NodePackageManagementServiceFactoryImpl INSTANCE = new NodePackageManagementServiceFactoryImpl();

  @NotNull
  public static NodePackageManagementServiceFactoryImpl getInstance() {
    return INSTANCE;
  }

  @NotNull
  public PackageManagementServiceEx createService(@NotNull Project project, @NotNull String interpreterPath) {
    // Each call builds a new service with its own NodeSettings and info manager. Nothing is cached
    // per project.
    return new NodePackageManagementService(project, interpreterPath);
  }
}
