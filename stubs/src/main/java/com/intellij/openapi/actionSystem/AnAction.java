// Stands in for the host IDE's API: a user action.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
  private String myText;
  private String myDescription;
  private Icon myIcon;

  protected AnAction() {
  }

  protected AnAction(String text) {
    myText = text;
  }

  protected AnAction(String text, String description, Icon icon) {
    myText = text;
    myDescription = description;
    myIcon = icon;
  }

  public String getText() {
    return myText;
  }

  public String getDescription() {
    return myDescription;
  }

  public Icon getIcon() {
    return myIcon;
  }
}
