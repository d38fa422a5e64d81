// Stands in for the host IDE's API: a popup window over a component.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;

public interface JBPopup extends Disposable {
  /** What the popup shows: its caption over its component. */
  JComponent getContent();

  void show(RelativePoint point);

  /** Shows the popup where the data context's component is. */
  default void showInBestPositionFor(DataContext dataContext) {
    // Ignores the data context here, unlike IntelliJ.
    show(new RelativePoint(getContent(), new java.awt.Point()));
  }

  void cancel();

  void pack(boolean width, boolean height);

  void setCaption(String caption);

  boolean isVisible();

  boolean isDisposed();
}
