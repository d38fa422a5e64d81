package com.jetbrains.nodejs.doc;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.text.SemVer;
import com.jetbrains.nodejs.settings.coreModules.NodeSourcesLocationController;

import org.jetbrains.annotations.NotNull;

/**
 * Where the Node.js API documentation of a version is: under the Node.js downloads (the nodejs.dist.url setting).
 */
public class NodeDocManager {
  @NotNull
  public static NodeDocManager getInstance() {
    // An application service, so one instance is shared by all projects.
    return ApplicationManager.getApplication().getService(NodeDocManager.class);
  }

  @NotNull
  public String getDoc(@NotNull Project project, @NotNull SemVer nodeVersion) {
    // The project argument is not used. The URL depends only on the dist URL and the version; for
    // example, version 4.2.1 gives "<dist>/v4.2.1/docs/api/".
    return NodeSourcesLocationController.distUrl() + "/v" + nodeVersion.getParsedVersion() + "/docs/api/";
  }
}
