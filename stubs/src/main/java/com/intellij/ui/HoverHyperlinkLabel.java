// Stands in for the host IDE's API: a label that looks like a link and tells its listeners when clicked.
package com.intellij.ui;

public class HoverHyperlinkLabel extends HyperlinkLabel {
  private String myOriginalText;

  public HoverHyperlinkLabel(String text) {
    super(text);
    myOriginalText = text;
  }

  @Override
  public void setText(String text) {
    myOriginalText = text;
    super.setText(text);
  }

  public String getOriginalText() {
    return myOriginalText;
  }
}
