// Stands in for the host IDE's API: the text a component shows while it has nothing else to show.
package com.intellij.util.ui;

public class StatusText {
  public StatusText setText(String text) {
    // The text is dropped in this stub; the host shows it.
    return this;
  }
}
