// Stands in for the host IDE's API: a text field with history and a browse button.
package com.intellij.ui;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class TextFieldWithHistoryWithBrowseButton extends JPanel {
  private final TextFieldWithHistory myChild = new TextFieldWithHistory();

  public TextFieldWithHistoryWithBrowseButton() {
    super(new BorderLayout());
    add(myChild, BorderLayout.CENTER);
    JButton button = new JButton("...");
    button.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(myChild.getText());
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        myChild.setText(chooser.getSelectedFile().getAbsolutePath());
      }
    });
    add(button, BorderLayout.EAST);
  }

  public TextFieldWithHistory getChildComponent() {
    return myChild;
  }

  public String getText() {
    return myChild.getText();
  }
}
