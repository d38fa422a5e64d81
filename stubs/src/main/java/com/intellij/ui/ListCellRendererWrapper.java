// Stands in for the host IDE's API: a list cell renderer customized through setText and setIcon.
package com.intellij.ui;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;

public abstract class ListCellRendererWrapper<T> extends DefaultListCellRenderer {
  public abstract void customize(JList list, T value, int index, boolean selected, boolean hasFocus);

  @Override
  @SuppressWarnings("unchecked")
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean hasFocus) {
    super.getListCellRendererComponent(list, null, index, selected, hasFocus);
    customize(list, (T)value, index, selected, hasFocus);
    return this;
  }
}
