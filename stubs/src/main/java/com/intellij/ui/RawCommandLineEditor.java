// Stands in for the host IDE's API: a field for a command line.
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class RawCommandLineEditor extends JPanel {
  private final JTextField myTextField = new JTextField();

  public RawCommandLineEditor() {
    super(new BorderLayout());
    add(myTextField, BorderLayout.CENTER);
  }

  public RawCommandLineEditor withMonospaced(boolean monospaced) {
    // Ignored here; IntelliJ switches to a monospaced font.
    return this;
  }

  public String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }
}
