// Stands in for the host IDE's API: a button that performs an action, here a plain Swing button.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JButton;
import java.awt.Dimension;
import java.util.Map;

public class ActionButton extends JButton {
  public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    super(presentation.getText());
    setMinimumSize(minimumSize);
    // Empty data context here, unlike the host's button.
    addActionListener(e -> action.actionPerformed(new AnActionEvent(Map.of(), presentation)));
  }
}
