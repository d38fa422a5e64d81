// Stands in for the host IDE's API: a list cell renderer that appends text fragments.
package com.intellij.ui;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;

public abstract class ColoredListCellRenderer<T> extends DefaultListCellRenderer {
  private final StringBuilder myText = new StringBuilder();

  protected abstract void customizeCellRenderer(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

  public void append(String fragment) {
    myText.append(fragment);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean hasFocus) {
    super.getListCellRendererComponent(list, null, index, selected, hasFocus);
    myText.setLength(0);
    // A null item gets empty text here without calling the subclass, unlike the IDE's renderer,
    // which calls customizeCellRenderer for null too.
    if (value != null) {
      customizeCellRenderer((JList<? extends T>)list, (T)value, index, selected, hasFocus);
    }
    setText(myText.toString());
    return this;
  }
}
