// Stands in for the host IDE's API: the field choosing a run's Node.js interpreter: "project" for the project's one, or a node path.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.openapi.project.Project;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;

public class NodeJsInterpreterField extends TextFieldWithHistoryWithBrowseButton {
  public NodeJsInterpreterField(Project project) {
    getChildComponent().addItem(NodeJsInterpreterRef.createProjectRef().getReferenceName());
  }

  public static String getLabelTextForComponent() {
    return "Node &interpreter:";
  }

  public NodeJsInterpreterRef getInterpreterRef() {
    return NodeJsInterpreterRef.create(getText().trim());
  }

  public void setInterpreterRef(NodeJsInterpreterRef interpreterRef) {
    getChildComponent().setText(interpreterRef.getReferenceName());
  }
}
