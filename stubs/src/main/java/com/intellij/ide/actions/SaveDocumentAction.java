// Stands in for the host IDE's API: Save Document; the stand-in keeps no unsaved documents, so it has nothing to write.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class SaveDocumentAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
