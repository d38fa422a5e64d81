/*
 * Builds a titled "Packages" panel with a checkbox for indexing sub-modules above the
 * installed-packages list and a notification area below it. As a NodeVersionListener it passes a
 * null service to the list when a version update starts. When the update finishes, it gives the
 * list a management service for the new interpreter, or null when the version is null or the path
 * is empty. The checkbox state is read and written through getIndexSubModulesValue and
 * setIndexSubModules.
 */
package com.jetbrains.nodejs.packages;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.webcore.packaging.PackagesNotificationPanel;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.settings.NodeVersionListener;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackagesView implements NodeVersionListener {
  private final NodeInstalledPackagesPanel myPackagesPanel;
  private final JBCheckBox myIndexSubModulesCheckBox;
  private final JPanel myComponent;
  private final Project myProject;

  public NodePackagesView(@NotNull Project project, boolean singleDialog) {
    myProject = project;
    // Leaves a vertical gap of 10 pixels between the checkbox, the list and the notification area.
    JPanel panel = new JPanel(new BorderLayout(0, 10));
    panel.setBorder(IdeBorderFactory.createTitledBorder("Packages", false));

    myIndexSubModulesCheckBox = new JBCheckBox(NodeJSBundle.message("settings.nodejs.index.submodules.name"));
    panel.add(myIndexSubModulesCheckBox, BorderLayout.NORTH);

    // The same notification panel is handed to the packages panel, and its component is added at
    // the bottom of this view.
    PackagesNotificationPanel packagesNotificationPanel = new PackagesNotificationPanel();
    myPackagesPanel = new NodeInstalledPackagesPanel(project, packagesNotificationPanel, singleDialog);
    panel.add(myPackagesPanel, BorderLayout.CENTER);
    panel.add(packagesNotificationPanel.getComponent(), BorderLayout.SOUTH);

    myComponent = panel;
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public void versionUpdatingStarted() {
    // The list gets no service while the version is being determined, until versionUpdated
    // supplies one.
    myPackagesPanel.updatePackages(null);
  }

  @Override
  public void versionUpdated(@Nullable String version, @NotNull String nodeInterpreterPath) {
    NodePackageManagementService service = null;
    // Both a known version and a non-empty interpreter path are required; otherwise the list
    // receives null.
    if (version != null && StringUtil.isNotEmpty(nodeInterpreterPath)) {
      service = new NodePackageManagementService(myProject, nodeInterpreterPath);
    }
    myPackagesPanel.updatePackages(service);
  }

  public boolean getIndexSubModulesValue() {
    return myIndexSubModulesCheckBox.isSelected();
  }

  public void setIndexSubModules(boolean value) {
    myIndexSubModulesCheckBox.setSelected(value);
  }
}
