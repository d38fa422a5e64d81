// Stands in for the host IDE's API: a tab of a tool window or of a debugger window.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class Content {
  private final JComponent myComponent;
  private final String myDisplayName;

  private boolean myCloseable = true;

  public Content(JComponent component, String displayName) {
    myComponent = component;
    myDisplayName = displayName;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public boolean isCloseable() {
    return myCloseable;
  }

  public void setCloseable(boolean closeable) {
    myCloseable = closeable;
  }
}
