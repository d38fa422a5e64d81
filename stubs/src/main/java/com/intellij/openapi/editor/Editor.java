// Stands in for the host IDE's API: an editor of a document.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public interface Editor {
  Document getDocument();

  CaretModel getCaretModel();

  JComponent getComponent();

  Project getProject();
}
