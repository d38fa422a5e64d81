// Stands in for the host IDE's API: the line under the packages panel that shows how an operation went.
package com.intellij.webcore.packaging;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class PackagesNotificationPanel {
  private final JLabel myLabel = new JLabel();

  public JComponent getComponent() {
    return myLabel;
  }

  public void showSuccess(String text) {
    myLabel.setText(text);
  }

  /**
   * Title and details are dropped here; the host IDE's panel shows them.
   */
  public void showError(String text, String title, String details) {
    myLabel.setText(text);
  }
}
