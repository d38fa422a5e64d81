// Stands in for the host IDE's API: the panel listing installed packages, acting through the package management service it is given.
package com.intellij.webcore.packaging;

import com.intellij.openapi.project.Project;

import javax.swing.JPanel;
import java.awt.BorderLayout;

public class InstalledPackagesPanel extends JPanel {
  protected final Project myProject;
  protected final PackagesNotificationPanel myNotificationArea;
  protected volatile PackageManagementService myPackageManagementService;

  public InstalledPackagesPanel(Project project, PackagesNotificationPanel area) {
    super(new BorderLayout());
    myProject = project;
    myNotificationArea = area;
  }

  /** The service the panel now acts through; null shows no packages. */
  public void updatePackages(PackageManagementService packageManagementService) {
    myPackageManagementService = packageManagementService;
  }

  public PackageManagementService getPackageManagementService() {
    return myPackageManagementService;
  }
}
