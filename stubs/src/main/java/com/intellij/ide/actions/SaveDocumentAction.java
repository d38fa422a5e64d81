// Stands in for the host IDE's API: Save Document, which saves the document of the editor; there is no editor here, so it has nothing to save.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class SaveDocumentAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
