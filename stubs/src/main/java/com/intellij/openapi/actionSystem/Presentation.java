// Stands in for the host IDE's API: how an action shows: text, icon, enabled, visible.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Holds only text, icon, enabled and visible; the host IDE's presentation also carries a
 * description and other properties.
 */
public class Presentation {
  private String myText;
  private Icon myIcon;
  private boolean myEnabled = true;
  private boolean myVisible = true;

  public String getText() {
    return myText;
  }

  public void setText(String text) {
    myText = text;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void setVisible(boolean visible) {
    myVisible = visible;
  }

  public boolean isEnabledAndVisible() {
    return myEnabled && myVisible;
  }

  public void setEnabledAndVisible(boolean enabled) {
    myEnabled = enabled;
    myVisible = enabled;
  }

  @Override
  public Presentation clone() {
    Presentation copy = new Presentation();
    copy.myText = myText;
    copy.myIcon = myIcon;
    copy.myEnabled = myEnabled;
    copy.myVisible = myVisible;
    return copy;
  }
}
