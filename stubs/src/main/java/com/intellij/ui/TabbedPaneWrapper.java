// Stands in for the host IDE's API: a tabbed pane.
package com.intellij.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

public class TabbedPaneWrapper {
  private final JTabbedPane myPane = new JTabbedPane();

  /**
   * The parent disposable is ignored, whereas the IDE's class ties its lifetime to it.
   */
  public TabbedPaneWrapper(Disposable parentDisposable) {
  }

  public void addTab(String title, JComponent component) {
    myPane.addTab(title, component);
  }

  public JComponent getComponent() {
    return myPane;
  }

  public void addChangeListener(ChangeListener listener) {
    myPane.addChangeListener(listener);
  }

  public int getSelectedIndex() {
    return myPane.getSelectedIndex();
  }

  public void setSelectedIndex(int index) {
    myPane.setSelectedIndex(index);
  }
}
