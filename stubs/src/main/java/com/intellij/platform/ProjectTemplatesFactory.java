// Stands in for the host IDE's API: gives the new-project wizard groups of templates (point: projectTemplatesFactory).
package com.intellij.platform;

import com.intellij.ide.util.projectWizard.WizardContext;

import javax.swing.Icon;

public abstract class ProjectTemplatesFactory {
  public abstract String[] getGroups();

  public abstract ProjectTemplate[] createTemplates(String group, WizardContext context);

  public Icon getGroupIcon(String group) {
    return null;
  }

  public String getParentGroup(String group) {
    return null;
  }
}
