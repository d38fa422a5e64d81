// Stands in for the host IDE's API: asks whether a new library is used in the whole project.
package com.intellij.webcore.libraries.ui;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import java.util.List;

public class ModuleScopeSelectorComponent {
  private final JCheckBox myProjectCheckBox = new JCheckBox("Use the library in the whole project", true);

  public ModuleScopeSelectorComponent(Project project, VirtualFile requestor) {
  }

  public JComponent getComponent() {
    return myProjectCheckBox;
  }

  public boolean isProjectAssociationDialog() {
    return true;
  }

  public boolean isProjectAssociationRequested() {
    return myProjectCheckBox.isSelected();
  }

  public List<Module> getSelectedModules() {
    return List.of();
  }
}
