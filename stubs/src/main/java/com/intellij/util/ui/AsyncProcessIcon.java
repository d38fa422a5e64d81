// Stands in for the host IDE's API: the busy indicator.
package com.intellij.util.ui;

import javax.swing.JLabel;

public class AsyncProcessIcon extends JLabel {
  public AsyncProcessIcon(String name) {
    // A fixed hourglass glyph; the host's icon animates.
    super("\u231B");
  }
}
