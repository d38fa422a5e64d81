// Stands in for the host IDE's API: the node interpreter and package fields of a tool's settings; only the interpreter field here.
package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.openapi.project.Project;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;

public class NodeModuleConfigurationView {
  private final TextFieldWithHistoryWithBrowseButton myNodeInterpreterField;

  public NodeModuleConfigurationView(Project project, String packageName, String packageDisplayName, String packagePath) {
    myNodeInterpreterField = NodeUIUtil.createNodeInterpreterTextField(project);
  }

  public TextFieldWithHistoryWithBrowseButton getNodeInterpreterField() {
    return myNodeInterpreterField;
  }

  public void setPreferredWidthToComponents() {
  }
}
