// Stands in for the host IDE's API: a text field with history and a browse button.
package com.intellij.ui;

import com.intellij.openapi.ui.ComponentWithBrowseButton;

import javax.swing.JFileChooser;

public class TextFieldWithHistoryWithBrowseButton extends ComponentWithBrowseButton<TextFieldWithHistory> {
  public TextFieldWithHistoryWithBrowseButton() {
    super(new TextFieldWithHistory());
    addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(getText());
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        getChildComponent().setText(chooser.getSelectedFile().getAbsolutePath());
      }
    });
  }

  public String getText() {
    return getChildComponent().getText();
  }
}
