// Stands in for the host IDE's API: the node interpreter field, its history holding the interpreter found on PATH.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.project.Project;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;

import java.io.File;

public final class NodeUIUtil {
  private NodeUIUtil() {
  }

  public static TextFieldWithHistoryWithBrowseButton createNodeInterpreterTextField(Project project) {
    TextFieldWithHistoryWithBrowseButton field = new TextFieldWithHistoryWithBrowseButton();
    File interpreter = NodeDetectionUtil.findInterpreterInPath();
    if (interpreter != null) {
      field.getChildComponent().addItem(interpreter.getAbsolutePath());
      field.getChildComponent().setSelectedItem(null);
    }
    return field;
  }
}
