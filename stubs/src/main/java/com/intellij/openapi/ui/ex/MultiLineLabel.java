// Stands in for the host IDE's API: a label whose text may have several lines.
package com.intellij.openapi.ui.ex;

import javax.swing.JLabel;

public class MultiLineLabel extends JLabel {
  private String myText;

  @Override
  public void setText(String text) {
    myText = text;
    super.setText(text == null || text.startsWith("<html>") ? text : "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
  }

  @Override
  public String getText() {
    return myText;
  }
}
