// Stands in for the host IDE's API: makes popups.
package com.intellij.openapi.ui.popup;

import javax.swing.JComponent;

public class JBPopupFactory {
  private static final JBPopupFactory ourInstance = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return ourInstance;
  }

  public <T> IPopupChooserBuilder<T> createPopupChooserBuilder(java.util.List<? extends T> items) {
    return new IPopupChooserBuilder<>(items);
  }

  public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferredFocusedComponent) {
    // The preferred focused component is dropped, unlike the host's factory.
    return new ComponentPopupBuilder(content);
  }
}
