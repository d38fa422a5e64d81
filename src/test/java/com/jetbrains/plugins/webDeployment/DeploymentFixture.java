/*
 * Writes deployment settings into a project folder and closes the project, so a test that reopens
 * the folder gets them from storage. The caller's options callback runs after the defaults are set
 * and before the project is disposed, so it can override any of them.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.util.Disposer;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import host.HostProject;
import host.Launcher;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/** Sets a project folder up as the Deployment page leaves it: one project-level default server, src mapped to /site, src/lib excluded. */
final class DeploymentFixture {
  private DeploymentFixture() {
  }

  static WebServerConfig localFolderServer(Path folder) {
    WebServerConfig server = new WebServerConfig();
    // Path mappings, excluded paths and the default server are all keyed by this ID.
    server.setId(WebServerConfig.getNextId());
    server.setName("local");
    // MOUNT is the access type whose target is the local folder stored in mountedFolder.
    server.getFileTransferConfig().accessType = AccessType.MOUNT;
    server.getFileTransferConfig().mountedFolder = folder.toString();
    return server;
  }

  static void configure(Path projectDir, WebServerConfig server, Consumer<PublishConfig> options) {
    HostProject project = Launcher.openProject(projectDir);
    // Project-level is the state the page's "Visible only for this project" box stores.
    server.setIsProjectLevel(true);
    WebServersConfigManager.getInstance(project).setServers(List.of(server));
    PublishConfig config = PublishConfig.getInstance(project);
    DeploymentPathMapping mapping = new DeploymentPathMapping();
    mapping.setLocalPath(projectDir.resolve("src").toString());
    mapping.setDeployPath("/site");
    mapping.setWebPath("/");
    config.setPathMappings(server.getId(), List.of(mapping));
    // The true flag marks the path as a local one, matching what the page's "Exclude Local Path"
    // button stores.
    config.setExcludedPaths(server.getId(), List.of(new ExcludedPath(true, projectDir.resolve("src/lib").toString())));
    config.setDefaultServer(server.getId(), server.getName());
    // Runs last, so the caller's settings win over the defaults above and are stored on disposal.
    options.accept(config);
    // Closes the project; callers open it again with Launcher.openProject.
    Disposer.dispose(project);
  }
}
