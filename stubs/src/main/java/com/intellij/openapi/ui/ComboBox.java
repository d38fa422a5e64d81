// Stands in for the host IDE's API: a combo box, here the plain Swing one.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() {
  }

  public ComboBox(javax.swing.ComboBoxModel<E> model) {
    super(model);
  }

  public ComboBox(E[] items) {
    super(items);
  }
}
