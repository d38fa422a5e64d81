// Stands in for the host IDE's API: a scroll pane.
package com.intellij.ui.components;

import javax.swing.JScrollPane;
import java.awt.Component;

public class JBScrollPane extends JScrollPane {
  public JBScrollPane(Component view, int verticalPolicy, int horizontalPolicy) {
    super(view, verticalPolicy, horizontalPolicy);
  }
}
