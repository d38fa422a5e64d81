// Stands in for the host IDE's API: a spinner for a port number.
package com.intellij.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class PortField extends JSpinner {
  public PortField(int value) {
    super(new SpinnerNumberModel(value, 0, 65535, 1));
  }

  public int getNumber() {
    return (Integer)getValue();
  }

  public void setNumber(int number) {
    setValue(number);
  }
}
