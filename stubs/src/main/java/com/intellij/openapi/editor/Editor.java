// Stands in for the host IDE's API: an editor of a document (see EditorImpl); a caller that has one passes it.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public interface Editor {
  CaretModel getCaretModel();

  Document getDocument();

  JComponent getComponent();

  Project getProject();
}
