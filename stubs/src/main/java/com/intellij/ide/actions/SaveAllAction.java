// Stands in for the host IDE's API: the Save All action: saves every unsaved document.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;

public class SaveAllAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    for (Document document : FileDocumentManager.getInstance().getUnsavedDocuments()) {
      FileDocumentManager.getInstance().saveDocument(document);
    }
  }
}
