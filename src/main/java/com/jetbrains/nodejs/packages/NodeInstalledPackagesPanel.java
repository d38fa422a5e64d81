package com.jetbrains.nodejs.packages;

import com.intellij.openapi.project.Project;
import com.intellij.webcore.packaging.InstalledPackagesPanel;
import com.intellij.webcore.packaging.PackagesNotificationPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The host's installed-packages panel for npm packages; it acts through the NodePackageManagementService that
 * NodePackagesView gives it.
 */
public class NodeInstalledPackagesPanel extends InstalledPackagesPanel {
  public NodeInstalledPackagesPanel(@NotNull Project project, @NotNull PackagesNotificationPanel area, boolean singleDialog) {
    // The host panel gets the project and the notification area that its package actions report
    // to.
    super(project, area);
  }
}
