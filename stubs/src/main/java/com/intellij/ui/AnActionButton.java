// Stands in for the host IDE's API: a toolbar button of a decorated table.
package com.intellij.ui;

import javax.swing.JButton;

public class AnActionButton extends JButton {
  public AnActionButton(String text, AnActionButtonRunnable runnable) {
    super(text);
    addActionListener(e -> runnable.run(this));
  }
}
