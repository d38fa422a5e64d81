// Stands in for the host IDE's API: a tool window: the panel its content goes into, disposed when the window is.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JPanel;
import java.awt.BorderLayout;

public class ToolWindow {
  private final JPanel myComponent = new JPanel(new BorderLayout());
  private final Disposable myDisposable = Disposer.newDisposable();

  public ToolWindow(String id) {
  }

  public JPanel getComponent() {
    return myComponent;
  }

  public Disposable getDisposable() {
    return myDisposable;
  }
}
