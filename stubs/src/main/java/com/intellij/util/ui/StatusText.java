// Stands in for the host IDE's API: the text a component shows while it has nothing else to show.
package com.intellij.util.ui;

public class StatusText {
  private String myText = "";

  public StatusText setText(String text) {
    myText = text;
    return this;
  }

  public String getText() {
    return myText;
  }
}
