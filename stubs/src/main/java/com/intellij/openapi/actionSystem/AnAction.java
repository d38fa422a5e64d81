// Stands in for the host IDE's API: an action (point: the descriptor's actions).
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
  private final Presentation myTemplatePresentation = new Presentation();

  protected AnAction() {
  }

  /**
   * The description is dropped here; the host's presentation keeps it.
   */
  protected AnAction(String text, String description, Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setIcon(icon);
  }

  public Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  public abstract void actionPerformed(AnActionEvent e);

  public void update(AnActionEvent e) {
  }
}
