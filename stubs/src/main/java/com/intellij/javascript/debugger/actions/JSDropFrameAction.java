// Stands in for the host IDE's API: the debugger's Drop Frame action; plain here, the stand-in has no frames.
package com.intellij.javascript.debugger.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class JSDropFrameAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
